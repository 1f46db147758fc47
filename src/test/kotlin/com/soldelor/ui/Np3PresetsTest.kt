package com.soldelor.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.soldelor.color.Np3
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** NP3 presets in the app: share, download, the bundled pack, favourite, select and delete. */
@RunWith(RobolectricTestRunner::class)
class Np3PresetsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun np3(name: String) = Np3.serialize(Np3.PictureControl(name = name))

    private fun zip(vararg names: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> names.forEach { z.putNextEntry(ZipEntry("pack/$it.np3")); z.write(np3(it)) } }
    }.toByteArray()

    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** A view model whose bundled pack has been loaded. */
    private fun model() = CameraViewModel(app).also { vm -> waitFor { vm.np3FolderPresets.isNotEmpty() } }

    private fun CameraViewModel.names() = np3FolderPresets.map { it.name }

    @Test
    fun sharedFilesAndZipImportAllFiveAndSkipTheFileThatIsNotNp3() {
        val vm = model()
        vm.importNp3Uris(listOf(file("a.np3", np3("Share A")), file("b.np3", np3("Share B")),
            file("p.zip", zip("Zip C", "Zip D", "Zip E")), file("note.txt", "hello".toByteArray())))
        waitFor { "Zip E" in vm.names() }
        assertTrue(vm.names().containsAll(listOf("Share A", "Share B", "Zip C", "Zip D", "Zip E")))
        assertTrue(vm.np3FolderStatus, vm.np3FolderStatus.contains("本次新增 5 个，跳过 1 个"))
        assertEquals(5, vm.np3StoreDir.listFiles()!!.size)
    }

    @Test
    fun openingOneZipImportsItsPresets() {
        val vm = model()
        vm.loadNp3FromUri(file("one.zip", zip("One A", "One B", "One C")))
        waitFor { "One C" in vm.names() }
        assertEquals("已从压缩包导入 3 个预设", vm.np3Status)
    }

    @Test
    fun packFromLocalServerImports() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/np3.zip") { ex -> val b = zip("Net A", "Net B"); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        server.start()
        try {
            val vm = model()
            vm.downloadNp3Pack("http://127.0.0.1:${server.address.port}/np3.zip")
            waitFor { !vm.np3Busy }
            assertTrue(vm.np3FolderStatus, vm.names().containsAll(listOf("Net A", "Net B")))
            assertEquals(listOf("Net A", "Net B"), vm.np3DiskPresets.map { it.name })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun bundledPackListsItsPresetsAndNcpFile() {
        val vm = model()
        assertEquals(listOf("Classic BW", "Cool Film", "Warm Film"), vm.np3PackFiles.mapNotNull { it.preset?.name }.sorted())
        assertTrue(vm.names().containsAll(listOf("Classic BW", "Cool Film", "Warm Film")))
        assertEquals(listOf("SoftPortrait.ncp"), vm.np3PackFiles.filter { it.isNcp }.map { it.fileName })
    }

    @Test
    fun favouriteSelectAndDeletePersist() {
        val vm = model()
        vm.importNp3Uris(listOf(file("m.np3", np3("Mine"))))
        waitFor { "Mine" in vm.names() }
        val mine = vm.np3FolderPresets.first { it.name == "Mine" }
        vm.toggleNp3Favorite("Warm Film")
        vm.selectFolderPreset(mine)
        assertEquals("Mine", vm.np3Name)
        vm.deletePreset(mine)
        vm.deletePreset(vm.np3FolderPresets.first { it.name == "Cool Film" })
        waitFor { "Mine" !in vm.names() && "Cool Film" !in vm.names() }
        assertEquals(null, vm.np3Record)
        assertEquals(listOf("Warm Film"), vm.np3PackFiles.filter { it.segments[0] == "Film" }.map { it.preset?.name })

        val again = model()
        assertTrue(again.isNp3Favorite("Warm Film"))
        assertFalse("Mine" in again.names() || "Cool Film" in again.names())
    }
}
