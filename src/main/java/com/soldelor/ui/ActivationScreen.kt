/*
 * Compose screens for the activation flow. activationStatusText turns each ActivationManager.State
 * into a one-line label. ActivationRequiredScreen is the full-screen page for an expired state,
 * and ActivationPage is a sub-page with a back button; both hand the state to the private
 * ActivationContent. ActivationContent keeps all the form state and runs activationContentActivate,
 * activationContentLegacyActivate or (through DeactivateConfirmAction) activationContentDeactivate
 * in a composition-scoped coroutine. It reports results only through onActivated, so the caller has
 * to re-read the state for the screen to change.
 * openAllFilesSettings opens the system all-files permission page and records the prompt with
 * ActivationManager first.
 */
package com.soldelor.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soldelor.activation.ActivationManager
import com.soldelor.activation.ShortCode
import kotlinx.coroutines.launch

/**
 * The when covers all four states without an else. Expired splits on reason: CLOCK_TAMPERED gets
 * the time-anomaly label, and every other reason gets the trial-ended label.
 */
fun activationStatusText(state: ActivationManager.State): String = when (state) {
    is ActivationManager.State.Disabled -> "当前版本不启用"
    is ActivationManager.State.Activated -> "已激活 · 本机永久可用"
    is ActivationManager.State.Trial -> "试用中 · ${ActivationManager.remainingText(state.remainingMs)}"
    is ActivationManager.State.Expired -> if (state.reason == ActivationManager.State.Reason.CLOCK_TAMPERED) "未激活 · 系统时间异常" else "未激活 · 试用已结束"
}

// 「未激活」全屏页：居中显示激活内容。
@Composable
fun ActivationRequiredScreen(state: ActivationManager.State.Expired, onActivated: () -> Unit) {
    // Arrangement.Center together with verticalScroll centres the content when it fits and lets it
    // scroll when it is taller than the screen, for example on a small display.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            ActivationContent(state = state, onActivated = onActivated)
        }
    }
}

// 「激活码」子页面：顶部返回按钮 + 标题，下方为激活内容。
@Composable
fun ActivationPage(
    state: ActivationManager.State,
    onBack: () -> Unit,
    onActivated: () -> Unit
) {
    // statusBarsPadding comes before verticalScroll, so the inset stays outside the scrolled area.
    // The 12.dp padding comes after it, so that padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回") }
            Text("激活码", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(6.dp))
        // Any State is accepted here, so ActivationContent picks the title and wording from the
        // state it is given.
        ActivationContent(state = state, onActivated = onActivated)
    }
}

fun openAllFilesSettings(context: Context) {
    // Both settings actions exist only from API 30 (R), so older devices return without marking
    // the prompt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    // The prompt is marked before any launch, so it is recorded even if both launches below fail.
    ActivationManager.markAllFilesPrompted(context)
    val appContext = context.applicationContext
    // 从 Application 上下文启动 Activity 需要 NEW_TASK
    val intent = Intent(
        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:${appContext.packageName}")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The app-specific page is tried first. If starting it throws, the generic all-files list is
    // tried. A second failure is swallowed by runCatching, so the caller never learns whether any
    // page opened.
    runCatching { appContext.startActivity(intent) }
        .onFailure {
            runCatching {
                appContext.startActivity(
                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
}

// 试用中的顶部提示条：显示剩余试用时间和激活入口。
@Composable
fun ActivationTrialBanner(remainingMs: Long) {
    Surface(
        color = Color(0x33E9A36B),
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("⏳", modifier = Modifier.padding(end = 8.dp))
            Text(
                "试用${ActivationManager.remainingText(remainingMs)}，设置 → 激活码 可永久激活",
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun ActivationContent(state: ActivationManager.State, onActivated: () -> Unit) {
    // All state is held in remember without keys, so it survives recomposition but resets when
    // this content leaves composition. busy is shared by online activation and unbinding.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The states handed to the activation helpers are kept as MutableState; an empty error or
    // notice means none is shown.
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    // 旧版激活码（设备码）输入区，默认收起。
    var showLegacy by remember { mutableStateOf(false) }
    val legacyCode = remember { mutableStateOf("") }
    val legacyBusy = remember { mutableStateOf(false) }
    val legacyError = remember { mutableStateOf("") }
    val confirmDeactivate = remember { mutableStateOf(false) }

    // expired and trial are safe casts, so at most one of activated, expired and trial is set. For
    // Disabled none of them is set, and both texts below fall through to their final branch.
    val activated = state is ActivationManager.State.Activated
    val expired = state as? ActivationManager.State.Expired
    val trial = state as? ActivationManager.State.Trial
    // 仅在已激活时读取授权信息，随激活状态变化重新读取。
    val licenseInfo = remember(activated) {
        // Keyed on activated, so the license info is read once after activation and dropped when
        // the state leaves Activated.
        if (activated) ActivationManager.licenseInfo(context) else null
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            if (activated) "影驿已激活" else if (expired != null) "影驿试用已结束" else if (trial != null) "影驿试用中" else "影驿激活",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // CLOCK_TAMPERED must be checked before the generic expired branch, or the tampered case
        // would show the ordinary trial-ended text.
        Text(
            when {
                activated -> "本机已绑定，不需要再输入激活码。"
                expired?.reason == ActivationManager.State.Reason.CLOCK_TAMPERED -> "检测到系统时间异常，试用已停止。输入激活码可继续使用。"
                expired != null -> "试用已结束。输入激活码后永久使用影驿。"
                trial != null -> "试用${ActivationManager.remainingText(trial.remainingMs)}。输入激活码即可永久使用。"
                else -> "输入激活码并联网验证一次，之后离线也能用。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        if (activated) {
            // 已激活：卡片展示绑定的激活码（脱敏）+ 有效期
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("✓ 已激活 · 一码一台", color = Color(0xFF7FD18B), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    // The bound code is read on every recomposition. A blank value hides the code
                    // line entirely.
                    val bound = ActivationManager.boundShortCode(context)
                    if (bound.isNotBlank()) {
                        Text("激活码 ${maskCode(bound)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Both a null license and a permanent license show the permanent line. Only a
                    // non-null, non-permanent license shows expireDate().
                    Text(
                        if (licenseInfo != null && !licenseInfo.permanent) "有效期至 ${licenseInfo.expireDate()}" else "有效期：永久",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            TextButton(onClick = { confirmDeactivate.value = true }) { Text("解绑本机激活") }
            Text(
                "解绑后这台手机需要重新激活；同一激活码每年最多换机 2 次。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        } else {
            // 未激活：输入激活码 → 联网验证绑定。
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = ShortCode.formatForInput(it); error.value = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("激活码") },
                placeholder = { Text("XXXX-XXXX-XXXX") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Ascii
                ),
                singleLine = true
            )
            // enabled already blocks a busy button. The early return also blocks a second tap that
            // lands before recomposition has disabled it.
            Button(
                onClick = {
                    if (busy.value) return@Button
                    busy.value = true; error.value = ""; notice.value = ""
                    // On success only onActivated runs, and the caller has to supply the new state.
                    scope.launch { activationContentActivate(onActivated, context, code, busy, error) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = code.value.isNotBlank() && !busy.value
            ) { Text(if (busy.value) "正在验证…" else "激活") }
            error.value.ifEmpty { null }?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Text(
                "首次激活需要联网一次，服务器会把激活码绑定到这台手机；之后开不开网都能用。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
            )
        }

        notice.value.ifEmpty { null }?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }

        // 旧版激活码折叠入口，默认收起；已激活时不显示。
        if (!activated) {
            TextButton(onClick = { showLegacy = !showLegacy }) {
                if (showLegacy) Text("收起旧版激活码") else Text("旧版激活码（设备码）")
            }
        }

        if (!activated && showLegacy) {
            // The legacy block has its own busy and error flags, so its spinner and message do not
            // mix with the main form's.
            LegacyActivationBlock(
                input = legacyCode.value,
                onInputChange = { legacyCode.value = it; legacyError.value = "" },
                busy = legacyBusy.value,
                error = legacyError.value.ifEmpty { null },
                onActivate = {
                    if (legacyBusy.value) return@LegacyActivationBlock
                    legacyBusy.value = true; legacyError.value = ""
                    // The raw legacy input goes to activateLegacy. No formatting is applied here.
                    scope.launch { activationContentLegacyActivate(onActivated, context, legacyCode, legacyBusy, legacyError) }
                }
            )
        }

        // Android 11+ 未获所有文件权限时，提供打开系统授权页的入口。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !ActivationManager.hasAllFilesAccess()) {
            // openAllFilesSettings receives the composition's context. It then switches to the
            // application context and adds NEW_TASK itself.
            TextButton(onClick = { openAllFilesSettings(context) }) {
                Text("打开所有文件权限")
            }
            Text(
                "不开启时，Android 13+ 卸载重装可能重新开始试用。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    // The dialog sits outside the Column and overlays the whole content. It is only reachable from
    // the activated branch.
    if (confirmDeactivate.value) {
        AlertDialog(
            onDismissRequest = { confirmDeactivate.value = false },
            confirmButton = {
                // The unbind result goes to notice rather than error, because error is only drawn
                // in the not-activated branch; onActivated then lets the caller re-read the state.
                TextButton(onClick = { DeactivateConfirmAction(scope, confirmDeactivate, busy, onActivated, context, notice)() }) { Text("解绑") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeactivate.value = false }) { Text("取消") }
            },
            title = { Text("解绑本机激活") },
            text = { Text("确认要解绑本机激活码吗？解绑后这台手机需要重新激活，同一码每年最多换机 2 次。") }
        )
    }
}

// 旧版激活码输入区：显示本机设备码供复制，并输入旧版激活码。
@Composable
private fun LegacyActivationBlock(
    input: String,
    onInputChange: (String) -> Unit,
    busy: Boolean,
    error: String?,
    onActivate: () -> Unit
) {
    val context = LocalContext.current
    // The device code is computed once per context and not again on each recomposition.
    val code = remember(context) { ActivationManager.deviceCode(context) }
    // copied stays true until the block leaves composition, for example when the legacy section is
    // collapsed, which resets the button label.
    val copied = remember { mutableStateOf(false) }

    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("旧版激活码（2026 年 12 月前购买的）", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(code, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("影驿设备码", code))
                    copied.value = true
                }) { with(LegacyActivationBlockCopiedLabel(copied)) { invoke() } }
            }
            // The field is multi-line and applies no formatting, unlike the short-code field.
            // Input is passed on exactly as typed.
            OutlinedTextField(
                value = input,
                onValueChange = onInputChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("输入激活码") },
                placeholder = { Text("XXXXXX-XXXXXX") },
                singleLine = false,
                minLines = 2
            )
            // Whether the button is enabled depends on the parent's flags. The click goes to the
            // parent's onActivate, which also checks legacyBusy itself.
            Button(
                onClick = onActivate,
                modifier = Modifier.fillMaxWidth(),
                enabled = input.isNotBlank() && !busy
            ) { with(LegacyActivationBlockBusyLabel(busy)) { invoke() } }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                "旧码只对上面这台设备码有效，换了手机就用不了。新购请用 12 位激活码。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// 激活码脱敏展示：AB2D-****-****
private fun maskCode(raw: String): String {
    // Hyphens are stripped before the length check. For "AB2D-EF34-GH56" the stripped form is
    // "AB2DEF34GH56" (12 characters), which gives "AB2D-****-****". Input with fewer than 6
    // characters, such as "AB2D", is returned as it came in, hyphens included. Longer input always
    // shows just two masked groups, whatever its length.
    val c = raw.replace("-", "")
    if (c.length < 6) return raw
    return c.take(4) + "-****-****"
}
