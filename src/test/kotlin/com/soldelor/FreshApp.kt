package com.soldelor

import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowEnvironment

/**
 * Per-test set-up for tests that start MainActivity. Robolectric gives each test a new Application,
 * but AndroidViewModelFactory keeps the first one in a static, so the view models would read the
 * first test's files; and Environment.isExternalStorageManager() needs an external storage dir.
 */
fun freshApp() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    ShadowEnvironment.addExternalDir("storage")
}
