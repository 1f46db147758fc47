/*
 * Runs a foreground service whose coroutine loop watches a camera over PTP/IP and pulls in new
 * photos. Each pass checks the beta state, makes sure a connection exists, asks the engine for new
 * photos, then sleeps. The client and engine fields are shared state: ensureConnected sets both,
 * and dropConnection clears both. start() uses startForegroundService, so every start command must
 * reach startForeground. stop() sends ACTION_STOP, which ends the loop and then the service.
 */
package com.soldelor.transfer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.soldelor.ptp.PtpCameraClient
import com.soldelor.ptp.PtpIpTransport
import com.soldelor.ptp.TransferEngine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自动传输前台服务：在后台监听相机新照片并自动传输。
 *
 * 工作方式：
 *  - 维护一个到相机的 PTP/IP 连接；
 *  - 周期性调用 [TransferEngine.pollForNewPhotos] 轮询相机新照片；
 *  - 出错时断开连接，稍后自动重连。
 *
 * 内测已结束或需要联网确认时自动停止。
 */
class AutoTransferService : Service() {

    companion object {
        private const val TAG = "AutoTransferService"
        private const val CHANNEL_ID = "soldelor.autotransfer"
        private const val NOTIFICATION_ID = 1001

        const val EXTRA_HOST = "host"
        const val ACTION_START = "com.soldelor.action.START_AUTO_TRANSFER"
        const val ACTION_STOP = "com.soldelor.action.STOP_AUTO_TRANSFER"

        /** 默认相机地址。 */
        const val DEFAULT_HOST = PtpIpTransport.DEFAULT_NIKON_HOST

        /** 轮询间隔（毫秒）。 */
        private const val POLL_INTERVAL_MS = 1500L

        /** 连接失败后重试间隔（毫秒）。 */
        private const val RECONNECT_DELAY_MS = 4000L

        /**
         * A null host adds no extra, so the loop later falls back to DEFAULT_HOST.
         */
        fun start(context: Context, host: String? = null) {
            val intent = Intent(context, AutoTransferService::class.java).apply {
                action = ACTION_START
                host?.let { putExtra(EXTRA_HOST, it) }
            }
            context.startForegroundService(intent)
        }

        /**
         * Uses startService rather than stopService, so onStartCommand can cancel the loop and
         * drop the connection before calling stopSelf.
         */
        fun stop(context: Context) {
            val intent = Intent(context, AutoTransferService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    /**
     * SupervisorJob keeps a failed child from cancelling the scope; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Non-null while a loop may be running; startMonitoring checks it so that a second loop is not
     * started.
     */
    private var monitorJob: Job? = null
    private var client: PtpCameraClient? = null
    private var engine: TransferEngine? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return when (intent?.action) {
            ACTION_STOP -> {
                stopMonitoring()
                stopSelf()
                START_NOT_STICKY
            }
            else -> {
                val host = intent?.getStringExtra(EXTRA_HOST)
                startMonitoring(host)
                // A restart after the system ends the service gets this intent again, host and all.
                START_REDELIVER_INTENT
            }
        }
    }

    /** 启动后台监听协程；已有任务在运行时不重复启动。 */
    private fun startMonitoring(host: String?) {
        createChannel()
        // Runs before the isActive check, so every start command calls startForeground, as
        // startForegroundService requires.
        startForeground(NOTIFICATION_ID, buildNotification("正在监听相机新照片…"))

        // While a loop is running, a later start with a different host does not change the target.
        if (monitorJob?.isActive == true) return

        monitorJob = scope.launch {
            val targetHost = host ?: DEFAULT_HOST
            Log.i(TAG, "自动传输监听已启动，目标相机 $targetHost")
            while (isActive) {
                // 内测已结束或需要联网确认 → 停止监听并提示
                when (val state = BetaExpiry.state(this@AutoTransferService)) {
                    is BetaExpiry.State.Expired,
                    is BetaExpiry.State.NeedsNetwork -> {
                        notify(
                            if (state is BetaExpiry.State.NeedsNetwork)
                                "内测版需要联网确认，自动传输已暂停" else "内测已结束，自动传输已停止"
                        )
                        // stopMonitoring cancels this same coroutine; return@launch leaves it at
                        // once instead of waiting for the cancellation to take effect.
                        stopMonitoring()
                        stopSelf()
                        return@launch
                    }
                    else -> Unit
                }

                try {
                    // On a failed connect the loop waits 4000 ms, then repeats the beta check
                    // before retrying.
                    if (!ensureConnected(targetHost)) {
                        delay(RECONNECT_DELAY_MS)
                        continue
                    }

                    // If engine is null, newCount is 0 and no notification is posted.
                    val newCount = engine?.pollForNewPhotos() ?: 0
                    if (newCount > 0) {
                        notify("已自动传回 $newCount 张照片")
                    }
                    delay(POLL_INTERVAL_MS)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    Log.w(TAG, "监听循环出错，稍后重连", t)
                    notify("与相机的连接中断，正在重连…")
                    // Clears client and engine, so the next pass reconnects from scratch.
                    dropConnection()
                    delay(RECONNECT_DELAY_MS)
                }
            }
        }
    }

    /** 确保已连接到相机；返回是否连接成功。 */
    suspend fun ensureConnected(host: String): Boolean {
        // 已有连接且会话仍有效则直接复用
        client?.let { if (it.isSessionOpen) return true }
        // Closes any stale client whose session is no longer open before a new one is built.
        dropConnection()

        return withContext(Dispatchers.IO) {
            // The client being opened; closed again when a later step fails.
            var ptpClient: PtpCameraClient? = null
            try {
                val transport = PtpIpTransport(host, connectTimeoutMs = 6000, readTimeoutMs = 15000)
                ptpClient = PtpCameraClient(transport)
                ptpClient.openSession()

                val info = ptpClient.deviceInfo
                // A non-Nikon device is only logged; the connection still goes ahead.
                if (!info.isNikon) {
                    Log.w(TAG, "已连接设备厂商为 ${info.manufacturer}，非尼康机身")
                }

                val sink = MediaStoreSink(applicationContext)
                val eng = TransferEngine(ptpClient, sink)

                // The fields are set only after the session, device info and engine have all
                // succeeded, so a failure leaves both null; so does a stop that came meanwhile.
                ensureActive()
                client = ptpClient
                engine = eng

                notify("已连接相机 ${info.model}，开始监听新照片")
                true
            } catch (t: Throwable) {
                runCatching { ptpClient?.close() }
                Log.w(TAG, "连接相机失败：${t.message}")
                false
            }
        }
    }

    fun dropConnection() {
        // Each close is wrapped separately, so the fields are always cleared even if one close
        // throws.
        try { engine?.close() } catch (_: Throwable) {}
        try { client?.close() } catch (_: Throwable) {}
        engine = null
        client = null
    }

    fun stopMonitoring() {
        // cancel only requests a stop; the loop ends at its next suspension point.
        monitorJob?.cancel()
        monitorJob = null
        dropConnection()
        Log.i(TAG, "自动传输监听已停止")
    }

    override fun onDestroy() {
        stopMonitoring()
        scope.cancel()
        super.onDestroy()
    }

    // ---- 通知 ----

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Creates the channel only once; if it already exists, it is left as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "自动传输",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "监听相机新照片并自动传输"
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(text: String): Notification {
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("影驿")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
        return builder.build()
    }

    /**
     * Reuses NOTIFICATION_ID, so each message replaces the foreground notification's text. Any
     * failure is ignored so that it cannot break the loop.
     */
    fun notify(text: String) {
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            nm.notify(NOTIFICATION_ID, buildNotification(text))
        } catch (_: Throwable) {
        }
    }
}
