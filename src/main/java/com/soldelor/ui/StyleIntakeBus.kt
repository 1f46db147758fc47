/*
 * Hands a shared image or link from the activity to the Filter tab, like PresetInbox: post keeps
 * the latest item and bumps requestFilterTab, which AppRoot watches to switch tabs while the item
 * waits; the Filter tab takes the item once. requestTab asks AppRoot for any tab and is cleared once served.
 */
package com.soldelor.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object StyleIntakeBus {
    private val filterTabState = mutableIntStateOf(0)
    /** Bumped by every post; 0 once the item is taken, so a later AppRoot stays where it is. */
    val requestFilterTab: Int get() = if (pendingUri == null && pendingText == null) 0 else filterTabState.intValue

    var requestTab: MainTab? by mutableStateOf(null)

    /** The shared image, or the text holding a link, not yet taken. */
    var pendingUri: Uri? by mutableStateOf(null); private set
    var pendingText: String? by mutableStateOf(null); private set

    fun post(uri: Uri?, text: String?) {
        pendingUri = uri
        pendingText = text
        filterTabState.intValue++
    }

    /** Takes the pending item, leaving the bus empty. */
    fun take(): Pair<Uri?, String?> {
        val item = pendingUri to pendingText
        pendingUri = null
        pendingText = null
        return item
    }
}
