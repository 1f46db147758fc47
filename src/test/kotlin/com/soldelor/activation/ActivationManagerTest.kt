package com.soldelor.activation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivationManagerTest {
    @Test
    fun nextStartsTheTrialAndTakesTheOfflinePathWhenNetworkTimeFails() {
        ShadowEnvironment.addExternalDir("storage")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val before = System.currentTimeMillis()
        val state = ActivationManager.next(context) as ActivationManager.State.Trial
        assertTrue(state.remainingMs in 3 * 86_400_000L - 60_000..3 * 86_400_000L)
        val p = context.getSharedPreferences("yy_activation", Context.MODE_PRIVATE)
        assertTrue(p.getLong("last_seen_ms", 0) >= before)
        // Only loopback is reachable: no network time is kept and a retry is due in 30 minutes.
        assertEquals(0L, p.getLong("net_seen_ms", 0))
        assertTrue(p.getLong("net_next_ms", 0) >= before + 30 * 60_000)
    }
}
