/*
 * Builds an unfiltered diagnostic listing of the camera's capabilities, storages and objects on
 * the IO dispatcher, then stores it in rawObjectDump and updates statusText. A device-info failure
 * is noted and skipped. A storage-ID failure or an empty storage list ends the listing early. A
 * failure on one storage skips only that storage.
 */
package com.soldelor.ui

import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCameraClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * **诊断**：把相机列出的对象原样倒出来，**不做任何过滤或命名**，
 * 结果逐行写进 rawObjectDump。
 *
 * 最前面先列出相机型号、功能模式，以及几个关键操作码是否被相机声明支持；
 * 相机不声明 `GetObjectInfo`（0x1008）时额外给出提示。
 */
internal suspend fun CameraViewModel.dumpRawObjects(client: PtpCameraClient) {
    statusText = "正在读取相机的原始对象列表…"
    try {
        // All camera calls run inside this block and only the finished list leaves it, so
        // rawObjectDump is assigned once, never partially.
        val lines = withContext(Dispatchers.IO) {
            val l = ArrayList<String>()

            // ① 能力与模式（直接决定“读不读得到属性/认不认得出格式码”）
            try {
                val info = withReconnect("读取设备信息") { client.deviceInfo }
                l += "相机：${info.manufacturer} ${info.model}"
                l += "功能模式 functionalMode = ${info.functionalMode}"

                // Each pair is an operation code and its label; a code absent from
                // operationsSupported prints with the ★ marker instead of the blank one.
                val opCaps = listOf(
                    Ptp.Operation.GET_STORAGE_IDS to "GetStorageIDs",
                    Ptp.Operation.GET_OBJECT_HANDLES to "GetObjectHandles",
                    Ptp.Operation.GET_OBJECT_INFO to "GetObjectInfo",
                    Ptp.Operation.GET_OBJECT to "GetObject",
                    Ptp.Operation.GET_THUMB to "GetThumb",
                    Ptp.Operation.CHANGE_APPLICATION_MODE to "ChangeApplicationMode"
                )
                l += "相机声明支持 ${info.operationsSupported.size} 个操作"
                opCaps.forEach { (code, name) ->
                    val has = info.operationsSupported.contains(code)
                    l += "  ${if (has) "有  " else "★无"} 0x%04X %s".format(code, name)
                }
                if (!info.operationsSupported.contains(Ptp.Operation.GET_OBJECT_INFO)) {
                    l += "→ ★ 相机声明**不支持** GetObjectInfo，"
                    l += "   这就是读属性被回 0x200F 的原因：相机还没进入可传输状态。"
                }
            } catch (e: Throwable) {
                // This failure does not stop the dump; the storage and object sections still run.
                l += "读取设备信息失败：${e.message ?: e.javaClass.simpleName}"
            }

            // ② 原样倒出对象树（不过滤、不命名）
            val storages = try {
                withReconnect("读取存储卡列表") { client.storageIds }
            } catch (e: Throwable) {
                l += "读取存储卡失败：${e.message ?: e.javaClass.simpleName}"
                // Without storage IDs there is nothing to enumerate, so the lines gathered so far
                // become the whole dump.
                return@withContext l
            }
            l += "存储卡数量：${storages.size}"
            if (storages.isEmpty()) {
                l += "→ 相机没有可用存储卡（或卡未被识别）"
                return@withContext l
            }
            storages.forEach { sid ->
                l += String.format("存储卡 0x%08X", sid)
                val top = try {
                    withReconnect("列举存储卡") { client.getObjectHandles(sid) }
                } catch (e: Throwable) {
                    l += "  读取对象列表失败：${e.message ?: e.javaClass.simpleName}"
                    // Only this storage is skipped; the remaining storage IDs are still listed.
                    return@forEach
                }
                l += "  顶层对象数：${top.size}"
                if (top.isEmpty()) {
                    l += "  → 这张卡是空的，没有照片"
                } else {
                    // 逐层列出该存储卡下的对象
                    dumpLevel(client, sid, top, l, "  ", 0)
                }
            }
            l
        }
        rawObjectDump = lines
        statusText = "已读取原始列表，共 ${lines.size} 行，见下方"
    } catch (e: Throwable) {
        // Reached only if something escapes the IO block; rawObjectDump then keeps its previous
        // value.
        statusText = "读取失败：${e.message ?: e.javaClass.simpleName}"
    }
}
