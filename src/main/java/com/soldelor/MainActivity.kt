/*
 * Routes incoming intents into two app-wide inboxes and hosts the Compose screen. onCreate
 * installs a crash handler and sets the process GUID. It then passes the launch intent through
 * both consumers before setContent. onNewIntent repeats the consumers for intents delivered to a
 * running instance, and each consumer returns early on intents it does not handle.
 */
package com.soldelor

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.soldelor.activation.ActivationManager
import com.soldelor.ptp.PtpIpTransport
import com.soldelor.transfer.BetaExpiry
import com.soldelor.transfer.DeviceIdentity
import com.soldelor.ui.ActivationRequiredScreen
import com.soldelor.ui.ActivationTrialBanner
import com.soldelor.ui.BetaExpiredScreen
import com.soldelor.ui.BetaExpiryBanner
import com.soldelor.ui.BottomTabs
import com.soldelor.ui.CameraState
import com.soldelor.ui.CameraViewModel
import com.soldelor.ui.DisconnectBanner
import com.soldelor.ui.FaceDetectionContext
import com.soldelor.ui.MainScreen
import com.soldelor.ui.MainTab
import com.soldelor.ui.PhotoEditorViewModel
import com.soldelor.ui.StyleIntakeBus
import com.soldelor.ui.openAllFilesSettings
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 全局崩溃兜底：任何线程未捕获异常写入 filesDir/crash.txt 后结束进程。
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                // writeText overwrites any earlier file, so only the latest crash is kept; a
                // failed write is swallowed so the process still ends.
                File(filesDir, "crash.txt").writeText(
                    "影驿 v2.60.4 (569) stable\n线程：${thread.name}\n\n$sw"
                )
            } catch (_: Throwable) {}
            // The previous default handler is never called, so the stack trace is left only in the
            // file; System.exit runs only if killProcess has not already ended the process.
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(10)
        }
        // 启动时设一次进程级 GUID，失败则忽略。
        runCatching {
            PtpIpTransport.setProcessGuid(DeviceIdentity.guid(this))
        }
        // 人脸检测要用应用上下文加载模型。
        FaceDetectionContext.appContext = applicationContext
        // A recreated activity keeps its launch intent, which was taken the first time.
        if (savedInstanceState == null) {
            consumeShareIntent(intent)
            consumePresetIntent(intent)
        }
        setContent { MaterialTheme(colorScheme = SoldelorColors) { AppRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this intent instead of
        // the launch one.
        setIntent(intent)
        consumeShareIntent(intent)
        consumePresetIntent(intent)
    }

    /**
     * 手机端"分享到影驿"入口：接收 ACTION_SEND 的 EXTRA_STREAM / 含链接的 EXTRA_TEXT
     * 并交给 StyleIntakeBus。
     */
    private fun consumeShareIntent(intent: Intent?) {
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        // 只收图片附件；其他类型的附件归 consumePresetIntent。
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.takeIf { intent.type.orEmpty().startsWith("image/") }
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val hasUrl = text?.contains("http://") == true || text?.contains("https://") == true
        // 既没附件也没含 URL 的文本则静默丢弃。
        if (uri == null && !hasUrl) return
        // When a stream is present the text is discarded, so the bus never receives both a uri and
        // a text.
        StyleIntakeBus.post(uri, if (uri == null) text else null)
    }

    /**
     * 非图片、非文本类型的 SEND / VIEW / SEND_MULTIPLE intent：取出其中非空白的 URI
     * 交给 PresetInbox。其他 intent 直接忽略。
     */
    private fun consumePresetIntent(intent: Intent?) {
        if (intent == null) return
        // A missing MIME type becomes empty, so a VIEW intent carrying only data still gets past
        // the image and text filter.
        val type = intent.type ?: ""
        if (type.startsWith("image/") || type.startsWith("text/")) return
        val uris = ArrayList<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.add(it) }
            Intent.ACTION_VIEW -> intent.data?.let { uris.add(it) }
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.addAll(it) }
            else -> return
        }
        val valid = uris.filter { it.toString().isNotBlank() }
        if (valid.isEmpty()) return
        PresetInbox.post(valid)
    }
}

/**
 * Dark palette kept internal so other code in the module can reference it.
 */
internal val SoldelorColors = darkColorScheme(
    primary = Color(0xFFE9A36B),
    onPrimary = Color(0xFF1A1208),
    secondary = Color(0xFFF2C79A),
    background = Color(0xFF0E1014),
    onBackground = Color(0xFFF2F3F6),
    surface = Color(0xFF181B22),
    onSurface = Color(0xFFF2F3F6),
    surfaceVariant = Color(0xFF232732)
)

/*
 * Composes the app's root screen as a chain of gates: a crash-record dialog when the previous run
 * left a non-empty crash file, then a trial-period check that can replace everything with a
 * blocking screen, then an activation check that can do the same, and only then the tabbed main
 * UI. Both checks are polling loops inside LaunchedEffect, restarted by bumping a nonce when the
 * user retries. One camera view model is shared across tabs and is told about leaving the capture
 * tab, visibility, resume and screen-off. Cross-screen requests arrive as StyleIntakeBus and
 * PresetInbox values and are consumed by effects keyed on them.
 */
/**
 * The early returns below change the composition's shape: while a gate blocks, nothing after it is
 * composed, so its remembered state and effects do not exist until the gate opens.
 */
@Composable
internal fun AppRoot() {
    val context = LocalContext.current
    // Looked up once per composition; takeIf yields null for a missing or empty file, so an empty
    // crash file never raises the dialog.
    val crashFile = remember {
        File(context.filesDir, "crash.txt").takeIf { it.isFile && it.length() > 0L }
    }
    // Closing the dialog only hides it for this session; only the ignore button deletes the file,
    // so sharing or dismissing lets it reappear next launch.
    var crashBanner by remember { mutableStateOf(crashFile != null) }
    if (crashBanner && crashFile != null) {
        // A failed read shows a fallback message, and the text is cut to 1200 characters so a long
        // trace cannot overflow the dialog.
        AlertDialog(
            onDismissRequest = { crashBanner = false },
            title = { Text("影驿上次闪退了") },
            text = {
                Text(
                    text = runCatching { crashFile.readText() }.getOrDefault("崩溃记录读取失败").take(1200),
                    style = MaterialTheme.typography.labelSmall
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // The authority must match the FileProvider declared for this package and
                        // its paths must cover filesDir; otherwise getUriForFile throws,
                        // runCatching swallows it, and the button just closes the dialog.
                        val uri = FileProvider.getUriForFile(
                            context, "${context.packageName}.fileprovider", crashFile
                        )
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, "影驿崩溃 v2.60.4")
                            // The read grant lets the receiving app open the content URI without
                            // any storage permission of its own.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // NEW_TASK lets startActivity succeed even if the context is not an
                        // Activity.
                        context.startActivity(Intent.createChooser(send, "分享崩溃记录").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    crashBanner = false
                }) { Text("分享给开发者") }
            },
            dismissButton = {
                TextButton(onClick = {
                    runCatching { crashFile.delete() }
                    crashBanner = false
                }) { Text("忽略") }
            }
        )
    }
    // 试用期限：前台定时复核（需联网时 15s，否则 60s），过期或需联网 → 全屏拦截。
    val betaState = remember { mutableStateOf(BetaExpiry.state(context)) }
    // Changing betaNonce cancels and restarts the loop below; betaForce asks that restarted loop
    // for one forced check.
    var betaNonce by remember { mutableStateOf(0) }
    var betaForce by remember { mutableStateOf(false) }
    LaunchedEffect(betaNonce) {
        while (true) {
            // The flag is read and cleared before the IO call, so only the first round after a
            // retry passes forceCheck = true and later rounds check normally.
            val forceThisRound = betaForce
            if (forceThisRound) betaForce = false
            betaState.value = withContext(Dispatchers.IO) { BetaExpiry.next(context, forceCheck = forceThisRound) }
            // NeedsNetwork is rechecked every 15 s so the block lifts soon after connectivity
            // returns; all other states wait 60 s.
            delay(if (betaState.value is BetaExpiry.State.NeedsNetwork) 15_000 else 60_000)
        }
    }
    val betaExpired = betaState.value as? BetaExpiry.State.Expired
    val betaNeedsNetwork = betaState.value as? BetaExpiry.State.NeedsNetwork
    if (betaExpired != null || betaNeedsNetwork != null) {
        // 过期/离线拦截：先停采集与后台传输
        val pluginVm: CameraViewModel = viewModel()
        // Keyed on Unit, so shutdown runs once per stay on the blocking screen, not on every
        // recomposition.
        LaunchedEffect(Unit) { pluginVm.shutdownForExpiry() }

        BetaExpiredScreen(
            deadlineUtcMs = betaExpired?.deadlineMs ?: betaNeedsNetwork?.deadlineMs ?: 0L,
            tampered = betaExpired?.tampered ?: false,
            needsNetwork = betaNeedsNetwork != null,
            onRetry = {
                betaForce = true
                betaNonce++
            }
        )
        // Returning here keeps the activation check, dialogs, back handling and tabs out of
        // composition until the trial state clears.
        return
    }
    // The first state is read synchronously so the gate decides on the first frame; the loop then
    // refreshes it off the main thread.
    val activationState = remember { mutableStateOf(ActivationManager.state(context)) }
    var activationCheckNonce by remember { mutableIntStateOf(0) }
    LaunchedEffect(activationCheckNonce) {
        while (true) {
            val current = withContext(Dispatchers.IO) { ActivationManager.next(context) }
            activationState.value = current
            // Expired is polled every 60 s, every other state every 30 s.
            delay(if (current is ActivationManager.State.Expired) 60_000 else 30_000)
        }
    }
    val expiredActivation = activationState.value as? ActivationManager.State.Expired
    // Only an Expired state blocks, and only when activation is required; Trial and other states
    // fall through to the main UI.
    if (ActivationManager.required() && expiredActivation != null) {
        ActivationRequiredScreen(
            state = expiredActivation,
            onActivated = {
                activationState.value = ActivationManager.state(context)
                activationCheckNonce++
            }
        )
        return
    }
    // 应用内导航（底栏）
    var currentTab by remember { mutableStateOf(MainTab.CONNECT) }
    var allFilesPrompt by remember { mutableStateOf(false) }
    // Keyed on the activation state, so the check reruns on every state change; the prompt opens
    // only during Trial when shouldPromptAllFiles agrees.
    LaunchedEffect(activationState.value) {
        if (
            ActivationManager.required() &&
            activationState.value is ActivationManager.State.Trial &&
            ActivationManager.shouldPromptAllFiles(context)
        ) {
            allFilesPrompt = true
        }
    }
    if (allFilesPrompt) {
        AlertDialog(
            onDismissRequest = {
                ActivationManager.markAllFilesPrompted(context)
                allFilesPrompt = false
            },
            title = { Text("授权全部文件访问") },
            text = {
                Text("新闻图 APK、日志和崩溃记录会保存在手机文件管理里的“影驿”目录，应用内不再显示本地状态和崩溃横幅。")
            },
            confirmButton = {
                TextButton(onClick = {
                    allFilesPrompt = false
                    openAllFilesSettings(context)
                }) { Text("去设置") }
            },
            dismissButton = {
                TextButton(onClick = {
                    ActivationManager.markAllFilesPrompted(context)
                    allFilesPrompt = false
                }) { Text("稍后") }
            }
        )
    }
    // 风格导入请求：切到滤镜页
    val switchEdit = StyleIntakeBus.requestFilterTab
    // Only a change in the counter switches tabs; values of zero or below are ignored.
    LaunchedEffect(switchEdit) {
        if (switchEdit > 0) currentTab = MainTab.FILTER
    }

    // 相机侧视图模型（跨标签存活）
    val cameraVm: CameraViewModel = viewModel()
    // 外部传入的 np3 预设：切到滤镜页并导入
    val importTick = PresetInbox.tick
    LaunchedEffect(importTick) {
        if (importTick > 0) {
            // take() drains the inbox, so each batch of URIs is imported once; an empty drain
            // leaves the current tab alone.
            val uris = PresetInbox.take()
            if (uris.isNotEmpty()) {
                currentTab = MainTab.FILTER
                cameraVm.importNp3Uris(uris)
            }
        }
    }
    // 返回键：非连接页先回连接页；连接页两秒内再按一次退出
    var lastBackTime by remember { mutableLongStateOf(0L) }
    BackHandler {
        if (currentTab != MainTab.CONNECT) {
            // Every path that leaves the capture tab stops live view first: back key, bus request,
            // disconnect banner and tab bar.
            if (currentTab == MainTab.CAPTURE) cameraVm.stopLiveView()
            currentTab = MainTab.CONNECT
        } else {
            val now = System.currentTimeMillis()
            // Example: a press at 10,000 ms shows the toast and stores the time; another at 11,500
            // ms (1,500 ≤ 2,000) finishes the activity, while one at 12,500 ms only restarts the
            // window.
            if (now - lastBackTime <= 2000L) {
                (context as? Activity)?.finish()
            } else {
                lastBackTime = now
                Toast.makeText(context, "再按一次退出影驿", Toast.LENGTH_SHORT).show()
            }
        }
    }
    val editorVm: PhotoEditorViewModel = viewModel()
    // 风格导入的切页请求：离开取景页时先停实时取景
    val switchTab = StyleIntakeBus.requestTab
    LaunchedEffect(switchTab) {
        switchTab?.let {
            if (currentTab == MainTab.CAPTURE && it != MainTab.CAPTURE) cameraVm.stopLiveView()
            currentTab = it
            // Clearing the request lets the same tab be requested again; the resulting null change
            // reruns this effect, and let skips it.
            StyleIntakeBus.requestTab = null
        }
    }

    // 自动传输开启时保持亮屏，关闭即释放
    val keepOn = cameraVm.autoTransferOn
    LaunchedEffect(keepOn) {
        (context as? Activity)?.window?.let { w ->
            if (cameraVm.autoTransferOn) {
                // The window flag keeps the screen on only while this activity is in the
                // foreground.
                w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // 前后台可见性告知相机侧
    LifecycleEventEffect(Lifecycle.Event.ON_START) { cameraVm.setAppVisible(true) }
    // ON_START/ON_STOP track visibility, so a partly covered but started activity still counts as
    // visible.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { cameraVm.setAppVisible(false) }

    // 回到前台：续更新、探测连接、检查更新；已授权全部文件时刷新激活状态
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        cameraVm.resumeUpdateAfterPermission()
        cameraVm.probeConnectionOnResume()
        cameraVm.autoCheckUpdateOnce()
        // With all-files access, activation data can be refreshed from external storage; bumping
        // the nonce restarts the polling loop so the new state shows at once.
        if (ActivationManager.required() && ActivationManager.hasAllFilesAccess()) {
            ActivationManager.refreshExternal(context)
            activationCheckNonce++
        }
    }

    // 熄屏广播转给相机侧
    DisposableEffect(cameraVm) {
        // The receiver is registered on the application context, keyed to cameraVm, and removed in
        // onDispose.
        val appContext = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                cameraVm.onScreenOff()
            }
        }
        val receiverRegistered = runCatching {
            appContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        }.isSuccess
        onDispose {
            // Unregistering only after a successful register avoids the exception for an unknown
            // receiver.
            if (receiverRegistered) appContext.unregisterReceiver(receiver)
        }
    }

    Scaffold(
        bottomBar = {
            BottomTabs(currentTab) { next ->
                if (currentTab == MainTab.CAPTURE && next != MainTab.CAPTURE) {
                    cameraVm.stopLiveView() // 离开取景页停止实时取景
                }
                currentTab = next
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            (activationState.value as? ActivationManager.State.Trial)
                ?.let { ActivationTrialBanner(it.remainingMs) }

            // 试用临近到期提示条
            (betaState.value as? BetaExpiry.State.Warning)?.let {
                // The warning banner shows the deadline text from BetaExpiry rather than a value
                // stored in the Warning state.
                BetaExpiryBanner(BetaExpiry.deadlineMonthDayText())
            }

            // 相机连接失败时显示横幅，点击回到连接页
            if (cameraVm.cameraState is CameraState.Failed) {
                // The banner shows the view model's status text; tapping it stops live view and
                // returns to the connect tab.
                DisconnectBanner(
                    message = cameraVm.statusText,
                    onClick = {
                        if (currentTab == MainTab.CAPTURE) cameraVm.stopLiveView()
                        currentTab = MainTab.CONNECT
                    },
                )
            }

            // onRefreshActivation uses the same synchronous read plus nonce bump as the activation
            // retry button.
            MainScreen(
                currentTab = currentTab,
                cameraVm = cameraVm,
                editorVm = editorVm,
                modifier = Modifier.weight(1f),
                activationState = activationState.value,
                onRefreshActivation = {
                    activationState.value = ActivationManager.state(context)
                    activationCheckNonce++
                }
            )
        }
    }
}
