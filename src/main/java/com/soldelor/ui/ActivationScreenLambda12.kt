/*
 * Bundles six captured values into a no-argument callable that hands them, in constructor order,
 * to activationScreenLambda12.
 */
package com.soldelor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ActivationScreenLambda12(
  private val scope: CoroutineScope,
  private val state: MutableState<*>,
  private val state1: MutableState<*>,
  private val function: () -> Unit,
  private val context: Context,
  private val state2: MutableState<*>,
) : () -> Any? {
  /**
   * The result comes straight from that call, typed only as Any?.
   */
  override fun invoke() : Any? = activationScreenLambda12(scope, state, state1, function, context, state2)
}
