/*
 * Unbinds this device on the IO dispatcher, clears busy, posts a message for the outcome and then
 * always calls onActivated.
 */
package com.soldelor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.soldelor.activation.ActivationManager
import com.soldelor.activation.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activationContentDeactivate(onActivated: () -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    notice: MutableState<String>) {
    val r = withContext(Dispatchers.IO) { ActivationManager.deactivate(context) }
    busy.value = false
    // Each known result gets its own message; any other value falls through to the generic retry
    // message.
    notice.value = when (r) {
        LicenseManager.Result.OK -> "本机已解绑，可以在新手机上激活了"
        LicenseManager.Result.REBIND_LIMIT -> "今年换机次数已用完，请联系卖家"
        LicenseManager.Result.NETWORK_ERROR -> "本机许可已清除，但没连上服务器；请联网后再在新手机上激活"
        LicenseManager.Result.NOT_FOUND -> "本机没有已绑定的激活码，无需解绑"
        else -> "解绑失败，请稍后重试"
    }
    // Called whatever the result, failures included; the notice is already set by then.
    onActivated()
}
