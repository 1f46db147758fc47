/*
 * Routes incoming intents into two app-wide inboxes and hosts the Compose screen. onCreate
 * installs a crash handler and sets the process GUID. It then passes the launch intent through
 * both consumers before setContent. onNewIntent repeats the consumers for intents delivered to a
 * running instance, and each consumer returns early on intents it does not handle.
 */
package com.soldelor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.soldelor.ptp.PtpIpTransport
import com.soldelor.transfer.DeviceIdentity
import com.soldelor.ui.StyleIntakeBus
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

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
        consumeShareIntent(intent)
        consumePresetIntent(intent)
        setContent { MainScreen() }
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
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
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
