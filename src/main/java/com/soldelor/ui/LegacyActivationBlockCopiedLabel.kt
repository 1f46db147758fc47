/*
 * Label for the copy-device-code button that reads a shared copied flag.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class LegacyActivationBlockCopiedLabel(private val copied: MutableState<Boolean>) {
  @Composable
  operator fun RowScope.invoke() {
    // Reading copied.value during composition makes the caption follow that state as it changes.
    Text(if (copied.value) "已复制" else "复制设备码")
  }
}
