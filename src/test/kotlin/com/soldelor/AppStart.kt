package com.soldelor

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.soldelor.stubs.LicenseServerStub
import com.soldelor.stubs.UpdateServer
import com.soldelor.stubs.camera.CameraStandIn
import com.soldelor.stubs.camera.UsbCamera
import com.soldelor.stubs.camera.UsbLink
import com.soldelor.stubs.camera.UsbTransfer
import com.soldelor.stubs.storage.PhoneStorage
import com.soldelor.ui.DEFAULT_CAMERA_PORT
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * The app's start command (README): starts the stand-ins on 127.0.0.1 (the camera on the PTP/IP
 * port 15740, the update server on port 18080, the licence server), launches MainActivity under
 * Robolectric, then runs the steps given in -Dsteps, separated by ';': `click:LABEL`,
 * `type:LABEL=TEXT`, `wait:SECONDS`, `shoot:N` (the camera takes N photos in one second, a burst
 * when N > 1, as if its shutter were pressed), `gallery` (prints the phone's gallery),
 * `background` / `foreground` (the user leaves the app and comes back), `drop` (the camera's Wi-Fi
 * link breaks), `unplug` (the USB cable is pulled),
 * `tap:LABEL` / `tap:LABEL@X,Y` (a finger's touch at the node's centre or at fractions X, Y of its size),
 * `longpress:LABEL`, `slide:LABEL=VALUE` (the first slider after that text), `back`, `pick:PATH[,PATH…]`
 * (answers the last file picker the app opened, through stubs/storage/PhoneStorage.kt),
 * `share:PATH[|MIME]` / `view:PATH[|MIME]` (another app sends or opens a file with it). Targets are
 * looked for in the topmost window first; a disabled one is not pressed. After each step it also prints
 * the activities the app started, the last toast and an exported file's size. After the
 * start and after each step it prints what every window shows and saves a PNG of each window in
 * target/screens. -Dremember=127.0.0.1 puts the camera among the app's remembered hosts, as an
 * earlier connection would; -Dserve=DIR serves DIR's files on the update server; -DallFiles=denied,
 * -DtrialOver=true and -Dcrash=TEXT set up the phone before the launch. Services the app starts are
 * run as Android would run them. Not a test (no Test suffix): run it with `mvn test -Dtest=AppStart`.
 * The camera is also plugged in by USB (stubs/camera/UsbCamera.kt), offered on the Connect tab.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [UsbLink::class, UsbTransfer::class])
class AppStart {
    private val out = File("target/screens").apply { mkdirs() }
    private var shot = 0
    private var picker: Intent? = null
    private val created = mutableMapOf<File, Long>()
    private var toasts = 0
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    @Test
    fun run() {
        freshApp()
        // Frames wait for settle's clock steps: an unpaused choreographer advances the clock on each
        // frame, so a running animation (the busy bar) keeps idleFor drawing frames and never returning.
        ShadowChoreographer.setPaused(true)
        val app = ApplicationProvider.getApplicationContext<Application>()
        System.getProperty("remember")?.let {
            app.getSharedPreferences("yy_camera", Context.MODE_PRIVATE).edit().putString("camera_hosts", it).commit()
        }
        if (System.getProperty("allFiles") == "denied") {
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        }
        // An install whose trial started four days ago (the trial lasts three), as ActivationManager keeps it.
        if (System.getProperty("trialOver") == "true") {
            app.getSharedPreferences("yy_activation", Context.MODE_PRIVATE).edit().putLong("trial_start_ms", System.currentTimeMillis() - 4L * 24 * 3600_000).commit()
        }
        System.getProperty("crash")?.let { File(app.filesDir, "crash.txt").writeText(it) }
        val camera = CameraStandIn(port = DEFAULT_CAMERA_PORT)
        UsbCamera.attach(app, camera)
        PhoneStorage.install(app)
        val updates = UpdateServer(
            BuildConfig.VERSION_CODE + 1, "9.9.9", File("target/resources.ap_").readBytes(), notes = "stand-in update",
            port = UPDATE_PORT, files = System.getProperty("serve")?.let(::File),
        )
        val licences = LicenseServerStub()
        useLicenceStandIn(licences)
        println("camera stand-in: 127.0.0.1:${camera.port} (${camera.model}); update stand-in: ${updates.address}")
        println("licence stand-in: ${licences.base}; files of -Dserve: ${System.getProperty("serve")?.let { "http://127.0.0.1:$UPDATE_PORT/NAME" } ?: "none"}")
        try {
            launchAndRun(camera)
        } finally {
            camera.close()
            updates.close()
            licences.close()
        }
    }

    private fun launchAndRun(camera: CameraStandIn) {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            settle(1.0)
            show("start")
            started(it.get())
            System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "click" -> act(arg, SemanticsActions.OnClick) { n -> n.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() }
                    "type" -> {
                        val (label, text) = arg.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        act(label, SemanticsActions.SetText) { n -> n.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text)) }
                    }
                    "wait" -> settle(arg.toDoubleOrNull() ?: 1.0)
                    "shoot" -> camera.takePhoto(arg.toIntOrNull() ?: 1)
                    "tap", "longpress" -> touch(arg, long = verb == "longpress")
                    "slide" -> arg.split('=', limit = 2).let { slide(it[0], it.getOrElse(1) { "" }.toFloatOrNull() ?: 0f) }
                    "back" -> back()
                    "pick" -> pick(it.get(), arg)
                    "share", "view" -> it.newIntent(incoming(verb, arg))
                    "gallery" -> gallery()
                    "background" -> it.pause().stop()
                    "foreground" -> it.restart().resume()
                    "drop" -> camera.dropConnections()
                    "unplug" -> UsbCamera.detach(it.get().application)
                    else -> println("?? unknown step $step")
                }
                settle(0.5)
                show(step)
                started(it.get())
            }
        }
    }

    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            runServices()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(global) as List<View>).toList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /** Each node with its window's compose view, the topmost window first. */
    private fun nodes(merged: Boolean) = roots().asReversed().flatMap { composeRoots(it) }.flatMap { root ->
        all(if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode).map { root.view to it }
    }

    private fun act(label: String, key: SemanticsPropertyKey<*>, action: (SemanticsNode) -> Any?) {
        val node = target(label) { it.config.contains(key) }?.second ?: return println("?? nothing to act on labelled \"$label\"")
        if (node.config.contains(SemanticsProperties.Disabled)) println("?? \"$label\" is disabled") else action(node)
    }

    private fun show(title: String) {
        println("=== $title")
        roots().forEachIndexed { i, root ->
            println("--- window $i (${root.javaClass.simpleName}, ${root.width}x${root.height})")
            composeRoots(root).forEach { r ->
                all(r.semanticsOwner.unmergedRootSemanticsNode).forEach { n ->
                    val t = texts(n)
                    if (t.isNotEmpty()) println("  " + t.joinToString(" | ") + if (n.config.contains(SemanticsActions.OnClick)) "  [click]" else "")
                }
            }
            if (root.width > 0 && root.height > 0) {
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(android.graphics.Canvas(bmp))
                val file = File(out, "%02d-window%d.png".format(shot, i))
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  (saved ${file.path})")
            }
        }
        showNotifications()
        shot++
    }

    /** The node labelled [label] (exactly, else containing it) for which [has] holds, with its window's view. */
    private fun target(label: String, has: (SemanticsNode) -> Boolean): Pair<View, SemanticsNode>? =
        nodes(merged = true).firstOrNull { (_, n) -> texts(n).any { it == label } && has(n) }
            ?: nodes(merged = true).firstOrNull { (_, n) -> texts(n).any { it.contains(label) } && has(n) }

    /** A finger on the node `LABEL` (its visible centre) or `LABEL@X,Y`: down and up through its window's root view. */
    private fun touch(arg: String, long: Boolean) {
        val (label, at) = arg.split('@', limit = 2).let { it[0] to it.getOrNull(1)?.split(',')?.map { f -> f.trim().toFloat() } }
        val (view, node) = target(label) { true } ?: return println("?? nothing to touch labelled \"$label\"")
        if (node.config.contains(SemanticsProperties.Disabled)) return println("?? \"$label\" is disabled")
        reveal(view as ViewRootForTest, node)
        val b = node.boundsInWindow
        if (b.isEmpty) return println("?? \"$label\" is not on the screen")
        val x = if (at == null) b.center.x else node.positionInWindow.x + node.size.width * at[0]
        val y = if (at == null) b.center.y else node.positionInWindow.y + node.size.height * at[1]
        val down = SystemClock.uptimeMillis()
        fun send(action: Int) = view.rootView.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
        send(MotionEvent.ACTION_DOWN)
        settle(if (long) ViewConfiguration.getLongPressTimeout() * 2 / 1000.0 else 0.0)
        send(MotionEvent.ACTION_UP)
    }

    /** Scrolls each scrollable ancestor of [node] until the node lies inside it, as a finger would swipe it into view first. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun reveal(root: ViewRootForTest, node: SemanticsNode) {
        root.measureAndLayoutForTest()
        generateSequence(node.parent) { it.parent }.forEach { p ->
            val scroll = p.config.getOrNull(SemanticsActions.ScrollBy)?.action ?: return@forEach
            val view = p.boundsInWindow
            val top = node.positionInWindow
            fun delta(start: Float, size: Int, from: Float, to: Float) = when {
                start < from -> start - from
                start + size > to -> minOf(start + size - to, start - from)
                else -> 0f
            }
            val dx = delta(top.x, node.size.width, view.left, view.right)
            val dy = delta(top.y, node.size.height, view.top, view.bottom)
            // Frames here don't lay the window out (drawing it does), so the scroll is laid out before the node is read again.
            if (dx != 0f || dy != 0f) scroll(dx, dy).also { settle(0.5); root.measureAndLayoutForTest() }
        }
    }

    /** Moves the first slider after the text [label] in the same window to [value] through its SetProgress action. */
    private fun slide(label: String, value: Float) {
        roots().asReversed().flatMap { composeRoots(it) }.map { all(it.semanticsOwner.rootSemanticsNode) }.forEach { ns ->
            val i = ns.indexOfFirst { n -> texts(n).any { it == label } }
            val slider = ns.drop(i + 1).firstOrNull { it.config.contains(SemanticsActions.SetProgress) }
            if (i < 0 || slider == null) return@forEach
            if (slider.config.contains(SemanticsProperties.Disabled)) return println("?? the slider of \"$label\" is disabled")
            val before = slider.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current
            slider.config[SemanticsActions.SetProgress].action?.invoke(value)
            return println("  $label: slider from $before to $value")
        }
        println("?? no slider after \"$label\"")
    }

    /** The system back button: a key down and up through the topmost window. */
    private fun back() {
        val top = roots().last()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    }

    /** Answers the last picker the app opened with the files [arg] names, as the phone's file picker would. */
    private fun pick(activity: Activity, arg: String) {
        val asked = picker ?: return println("?? no picker is open")
        val files = arg.split(',').map { File(it.trim()).absoluteFile }
        val uris = files.map { PhoneStorage.documentUri(it) }
        val data = when (asked.action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE -> Intent().setData(PhoneStorage.treeUri(files[0]))
            Intent.ACTION_CREATE_DOCUMENT -> {
                files[0].apply { parentFile?.mkdirs() }.writeBytes(ByteArray(0))
                created[files[0]] = -1L
                Intent().setData(uris[0])
            }
            else -> Intent().setData(uris[0]).apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        }
        picker = null
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    /** Another app sends (share) or opens (view) the file `PATH[|MIME]` with the app. */
    private fun incoming(verb: String, arg: String): Intent {
        val file = File(arg.substringBefore('|')).absoluteFile
        val type = arg.substringAfter('|', "").ifEmpty { PhoneStorage.mimeOf(file) }
        val uri = PhoneStorage.documentUri(file)
        return (if (verb == "share") Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri) else Intent(Intent.ACTION_VIEW).setDataAndType(uri, type))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Prints each activity the app started since the last step (keeping the last picker for pick:), the
     * last toast shown, the new size of each file pick: created, and whether MainActivity has finished.
     */
    private fun started(activity: Activity) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach { intent ->
            println("  started: " + describe(intent))
            if (intent.action in PICKERS) picker = intent
        }
        if (ShadowToast.shownToastCount() > toasts) println("  toast: " + ShadowToast.getTextOfLatestToast())
        toasts = ShadowToast.shownToastCount()
        created.entries.filter { it.key.length() != it.value }.forEach { it.setValue(it.key.length()); println("  ${it.key.path}: ${it.value} bytes") }
        if (activity.isFinishing) println("  MainActivity is finishing")
    }

    @Suppress("DEPRECATION")
    private fun describe(i: Intent): String =
        listOfNotNull(i.action, i.component?.className, i.type?.let { "type $it" }, i.data?.let { "data $it" }, i.extras?.get(Intent.EXTRA_STREAM)?.let { "stream $it" })
            .joinToString(" ") + (i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { " → " + describe(it) } ?: "")

    /** The app's licence requests go to [stub], whose certificate is trusted for this run only, as ActivationScreenTest does. */
    private fun useLicenceStandIn(stub: LicenseServerStub) {
        System.setProperty("soldelor.activation.api", stub.base)
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("stub", stub.certificate) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }

    /** Name and size of each image and video in the phone's gallery. */
    private fun gallery() {
        val resolver = ApplicationProvider.getApplicationContext<Application>().contentResolver
        // Robolectric's media store gives every row for the images and video collections alike, so the type picks them.
        val columns = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA)
        resolver.query(MediaStore.Files.getContentUri("external"), columns, "${MediaStore.MediaColumns.MIME_TYPE} LIKE ? OR ${MediaStore.MediaColumns.MIME_TYPE} LIKE ?", arrayOf("image/%", "video/%"), null)?.use { c ->
            while (c.moveToNext()) println("gallery: ${c.getString(0)}  ${c.getString(1)?.let { File(it).length() } ?: 0} bytes")
        }
    }

    /**
     * Runs the services the app started or stopped, as Android would: a start creates the service if
     * it is not running and hands it the intent; a service that stopped itself, or was stopped, is destroyed.
     */
    private fun runServices() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            println("(service ${name.substringAfterLast('.')}: start ${intent.action.orEmpty()})")
            service.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(service.get()).isStoppedBySelf) services.remove(name)?.destroy()?.also { println("(service ${name.substringAfterLast('.')}: destroyed)") }
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()?.also { println("(service ${intent.component!!.shortClassName}: destroyed)") }
        }
    }

    /** The app's notifications, where its services show their work. */
    private fun showNotifications() {
        val manager = ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java)
        shadowOf(manager).allNotifications.forEach { n ->
            println("--- notification: " + listOfNotNull(n.extras.getCharSequence("android.title"), n.extras.getCharSequence("android.text")).joinToString(" · "))
        }
    }

    private companion object {
        /** The update stand-in's port, so its address can be typed as a step. */
        const val UPDATE_PORT = 18080
        val PICKERS = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_GET_CONTENT)
    }
}
