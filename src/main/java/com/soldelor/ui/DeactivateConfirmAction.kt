/*
 * The unbind dialog's confirm click: bundles six captured values into a no-argument callable that
 * hands them, in constructor order, to confirmDeactivation, which closes the dialog and, unless
 * an operation is already running, starts activationContentDeactivate.
 */
package com.soldelor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeactivateConfirmAction(
  private val scope: CoroutineScope,
  private val confirmDeactivate: MutableState<Boolean>,
  private val busy: MutableState<Boolean>,
  private val onActivated: () -> Unit,
  private val context: Context,
  private val notice: MutableState<String>,
) : () -> Any? {
  /**
   * The result comes straight from that call, typed only as Any?.
   */
  override fun invoke() : Any? = confirmDeactivation(scope, confirmDeactivate, busy, onActivated, context, notice)
}

/** Returns the started Job, or null when busy was already set. */
fun confirmDeactivation(scope: CoroutineScope,
    confirmDeactivate: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    onActivated: () -> Unit,
    context: Context,
    notice: MutableState<String>): Any? {
    confirmDeactivate.value = false
    if (busy.value) return null
    busy.value = true
    return scope.launch { activationContentDeactivate(onActivated, context, busy, notice) }
}
