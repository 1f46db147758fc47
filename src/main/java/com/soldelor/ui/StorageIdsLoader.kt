/*
 * Reads storage IDs through the model's reconnect wrapper; no client gives an empty list.
 */
package com.soldelor.ui

/** 复查存储卡 ID 列表（无连接时视为空）。 */
internal class StorageIdsLoader(private val model: CameraViewModel) {
    suspend operator fun invoke(): List<Int> = model.withReconnect("复查存储卡") {
        model.client?.storageIds ?: emptyList()
    }
}
