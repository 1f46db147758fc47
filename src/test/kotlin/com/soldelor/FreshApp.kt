package com.soldelor

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.soldelor.ui.CameraViewModel
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Per-test set-up for tests that start MainActivity. Robolectric gives each test a new Application,
 * but AndroidViewModelFactory keeps the first one in a static, so the view models would read the
 * first test's files; and Environment.isExternalStorageManager() needs an external storage dir.
 * Compose applies background snapshot writes from a coroutine on the main looper, which Robolectric
 * clears between tests; a write left by an earlier test's background work would then stay pending
 * and the next test's Compose would never be idle, so writes are applied here as well. They are
 * applied on the main looper, as in the app: Compose 1.7's Recomposer drops a change that an apply
 * notification on another thread hands it while it records the previous ones, so a view could miss
 * its redraw. A post that the clearing drops is posted again while the write stays pending, because
 * the compose rule waits for idle before each test's set-up runs.
 */
fun freshApp() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    ShadowEnvironment.addExternalDir("storage")
    snapshotApplier
}

private val snapshotApplier by lazy {
    val main = Handler(Looper.getMainLooper())
    Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    thread(isDaemon = true, name = "snapshot-apply") {
        while (true) {
            Thread.sleep(20)
            if (Snapshot.current.hasPendingChanges()) main.post { Snapshot.sendApplyNotifications() }
        }
    }
}

/** Connects [vm] to the camera stand-in at [address], confirms the pairing code and waits until its five photos are listed. */
fun pairAndList(vm: CameraViewModel, address: String, waitFor: (String, () -> Boolean) -> Unit) {
    vm.connectManually(address)
    waitFor("pairing code") { vm.pendingPairingCode != null }
    vm.answerPairingCode(true)
    waitFor("library") { vm.photos.size == 5 && !vm.libraryRefreshRunning.get() }
}

/** Lets Compose settle until [cond] holds, for at most [timeoutMs]; a timeout names [what] and [detail]. */
fun ComposeTestRule.settleUntil(what: String, timeoutMs: Long, detail: () -> String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what (${detail()})" }
        waitForIdle()
        Thread.sleep(20)
    }
}

/** Runs the main looper until [cond] holds, for at most [timeoutMs]; for tests that drive view models without Compose. */
fun idleUntil(timeoutMs: Long, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The display names of the gallery's image rows. */
fun galleryNames(): List<String> = ApplicationProvider.getApplicationContext<Application>().contentResolver
    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
    ?.use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }.orEmpty()
