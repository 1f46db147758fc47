package com.soldelor

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun handWrittenIdsResolveToTheShippedResources() {
        val res = context.resources
        assertEquals("app_name", res.getResourceEntryName(R.string.app_name))
        assertEquals("Soldelor", res.getString(R.string.app_name))
        assertEquals("Theme.Soldelor", res.getResourceEntryName(R.style.Theme_Soldelor))
        assertEquals("ic_launcher_background", res.getResourceEntryName(R.color.ic_launcher_background))
        assertEquals("ic_launcher_foreground", res.getResourceEntryName(R.drawable.ic_launcher_foreground))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
        val paths = res.getXml(R.xml.file_paths)
        var roots = 0
        while (paths.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (paths.eventType == org.xmlpull.v1.XmlPullParser.START_TAG && paths.name.endsWith("-path")) roots++
        }
        assertEquals(3, roots)
        assertEquals("usb_device_filter", res.getResourceEntryName(R.xml.usb_device_filter))
        assertEquals("data_extraction_rules", res.getResourceEntryName(R.xml.data_extraction_rules))
        val app = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        assertEquals(R.style.Theme_Soldelor, app.theme)
        assertTrue(app.labelRes == R.string.app_name)
    }
}
