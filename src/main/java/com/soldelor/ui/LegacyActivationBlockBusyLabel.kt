/*
 * Legacy activation button label: verifying text while busy, otherwise the old-code prompt; busy
 * is fixed for each instance.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class LegacyActivationBlockBusyLabel(private val busy: Boolean) {
  @Composable
  operator fun RowScope.invoke() {
    Text(if (busy) "正在验证…" else "用旧码激活")
  }
}
