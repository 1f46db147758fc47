/*
 * Defines a PTP link over which transact runs one command with an optional outgoing or incoming
 * data phase and returns the response plus data. Optional members default to no streaming, no
 * direct reads, no queue stats, ignored thumbnail priority, and exclusive running its block
 * inline.
 */
package com.soldelor.ptp

import java.io.Closeable
import java.io.OutputStream

/**
 * Extends Closeable so callers can release the link with close or use.
 */
interface PtpTransport : Closeable {
    val description: String

    /** 是否支持把数据段流式写入 dataSink；默认 false。 */
    val supportsStreamingData: Boolean get() = false

    /**
     * 单笔 direct bulk 可读取的最大字节数；0 表示不提供 direct 读取。
     */
    val directReadLimitBytes: Int get() = 0

    val isConnected: Boolean
    /** 队列自报告：深度/峰值/提交数。无队列的传输返回 null。 */
    fun queueStats(): String? = null
    fun connect()
    /**
     * 用户主动下载开始/结束。
     */
    fun setUserDownloadActive(active: Boolean)

    /** 缩略图补取开始/结束；默认不做处理。 */
    fun setThumbnailPriorityActive(active: Boolean) {}

    /** 独占执行一段连续 USB 事务；默认直接执行。 */
    fun <T> exclusive(block: () -> T): T = block()
    /**
     * 执行一次完整传输事务。
     * @param command PTP 命令
     * @param outData 有数据阶段且主机发送时的载荷（StartData+Data+EndData）
     * @param expectData 相机是否可能用数据阶段响应（如 GetObjectPropValue 返回字符串）
     * @param progress 大数据下载进度
     */
    fun transact(
        command: PtpCodec.Command,
        outData: ByteArray? = null,
        expectData: Boolean = false,
        progress: TransferProgress? = null,
        /** 非 null 时，下载数据段写入该流。*/
        dataSink: OutputStream? = null,
    ): PtpTransactionResult
}
