package com.soldelor

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.soldelor.stubs.UpdateServer
import com.soldelor.stubs.camera.CameraStandIn
import com.soldelor.stubs.camera.UsbCamera
import com.soldelor.stubs.camera.UsbLink
import com.soldelor.stubs.camera.UsbTransfer
import com.soldelor.ui.DEFAULT_CAMERA_PORT
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The app's start command (README): starts the stand-ins on 127.0.0.1 (the camera on the PTP/IP
 * port 15740, the update server), launches MainActivity under Robolectric, then runs the steps
 * given in -Dsteps, separated by ';': `click:LABEL`, `type:LABEL=TEXT`, `wait:SECONDS`, `shoot:N` (the
 * camera takes N photos in one second, a burst when N > 1, as if its shutter were pressed). After the
 * start and after each step it prints what every window shows and saves a PNG of each window in
 * target/screens. -Dremember=127.0.0.1 puts the camera among the app's remembered hosts, as an
 * earlier connection would. Not a test (no Test suffix): run it with `mvn test -Dtest=AppStart`.
 * The camera is also plugged in by USB (stubs/camera/UsbCamera.kt), offered on the Connect tab.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [UsbLink::class, UsbTransfer::class])
class AppStart {
    private val out = File("target/screens").apply { mkdirs() }
    private var shot = 0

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
        val camera = CameraStandIn(port = DEFAULT_CAMERA_PORT)
        UsbCamera.attach(app, camera)
        val updates = UpdateServer(BuildConfig.VERSION_CODE + 1, "9.9.9", File("target/resources.ap_").readBytes(), notes = "stand-in update")
        println("camera stand-in: 127.0.0.1:${camera.port} (${camera.model}); update stand-in: ${updates.address}")
        try {
            launchAndRun(camera)
        } finally {
            camera.close()
            updates.close()
        }
    }

    private fun launchAndRun(camera: CameraStandIn) {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            settle(1.0)
            show("start")
            System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "click" -> act(arg) { n -> n.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() }
                    "type" -> {
                        val (label, text) = arg.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        act(label) { n -> n.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text)) }
                    }
                    "wait" -> settle(arg.toDoubleOrNull() ?: 1.0)
                    "shoot" -> camera.takePhoto(arg.toIntOrNull() ?: 1)
                    else -> println("?? unknown step $step")
                }
                settle(0.5)
                show(step)
            }
        }
    }

    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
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

    private fun nodes(merged: Boolean) = roots().flatMap { composeRoots(it) }.flatMap { root ->
        all(if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun act(label: String, action: (SemanticsNode) -> Any?) {
        val node = nodes(merged = true).firstOrNull { n -> texts(n).any { it == label } && action(n) != null }
            ?: nodes(merged = true).firstOrNull { n -> texts(n).any { it.contains(label) } && action(n) != null }
        if (node == null) println("?? nothing to act on labelled \"$label\"")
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
        shot++
    }
}
