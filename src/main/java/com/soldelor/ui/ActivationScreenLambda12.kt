/*
 * The unbind dialog's confirm click: bundles six captured values into a no-argument callable that
 * hands them, in constructor order, to activationScreenLambda12, which closes the dialog and, unless
 * an operation is already running, starts activationContentDeactivate.
 */
package com.soldelor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ActivationScreenLambda12(
  private val scope: CoroutineScope,
  private val state: MutableState<Boolean>,
  private val state1: MutableState<Boolean>,
  private val function: () -> Unit,
  private val context: Context,
  private val state2: MutableState<String>,
) : () -> Any? {
  /**
   * The result comes straight from that call, typed only as Any?.
   */
  override fun invoke() : Any? = activationScreenLambda12(scope, state, state1, function, context, state2)
}

/** Returns the started Job, or null when busy was already set. */
fun activationScreenLambda12(scope: CoroutineScope,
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
