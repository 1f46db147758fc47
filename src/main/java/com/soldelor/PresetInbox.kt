/*
 * Hands URI batches from the activity to Compose: post stores the list and bumps an observable
 * counter, and readers watching tick call take to claim the batch once.
 */
package com.soldelor

import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf

/**
 * Activity → Compose 的单向信箱：MainActivity 收到预设类 intent 后把 Uri 列表放进来，
 * 并递增 tick 作为"有新任务"的信号。
 */
object PresetInbox {
    private val tickState = mutableIntStateOf(0)
    /** 每次收到新的 URI 列表递增。 */
    val tick: Int get() = tickState.intValue

    /** 最近一次收到、尚未取走的 URI 列表。 */
    var uris: List<Uri> = emptyList(); private set

    /** MainActivity 收到新的预设类 intent 时调用。 */
    fun post(list: List<Uri>) { uris = list; tickState.intValue++ }

    /** 取出并清空当前 URI 列表。 */
    fun take(): List<Uri> {
        val u = uris
        uris = emptyList()
        return u
    }
}
