/*
 * Carries PTP command, data and response containers over a USB camera's bulk endpoints with
 * Android's host API. connect opens the device and tries candidate interfaces until one can be
 * claimed and given working IN and OUT requests, then polls the class control channel as a
 * self-check. Each transact call runs as a block on the shared serial queue: it assigns a
 * transaction id, writes the command container and any data container in chunks, and reads back an
 * optional data container followed by the response. Containers that span several bulk packets are
 * reassembled in rxBuffer. A read timeout with no bytes received triggers one reset and retry; any
 * other timeout or a failed write closes the link, so the next call needs a fresh connect.
 */
package com.soldelor.transfer

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCodec
import com.soldelor.ptp.PtpDataParser
import com.soldelor.ptp.PtpException
import com.soldelor.ptp.PtpSerialQueue
import com.soldelor.ptp.PtpTransactionResult
import com.soldelor.ptp.PtpTransport
import com.soldelor.ptp.TransferProgress
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Android USB 主机模式下的 PTP 传输层（经 [android.hardware.usb.UsbDeviceConnection]
 * 直接收发 PTP 容器）。
 *
 * 批量端点的收发用 IN/OUT 各一个常驻 `UsbRequest`，配合 `requestWait` 同步等待完成。
 *
 * 调用约定：
 * - [connect] 之后所有业务请求通过 [transact] 进入，内部由 [PtpSerialQueue] 逐条排队、串行执行。
 * - [close] 同样是 [PtpSerialQueue.exclusive] 包裹的原子操作。
 */
class PtpUsbTransport(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    private val readTimeoutMs: Int = 20_000,
    private val writeTimeoutMs: Int = 20_000,
    private val logger: ((String) -> Unit)? = null,
) : PtpTransport {

    /**
     * Non-null exactly while a link is claimed. isConnected reads it, and closeInternal resets it
     * to null along with the interface and both endpoints.
     */
    private var connection: UsbDeviceConnection? = null

    /** 最近一次连接自检时 Still Image 控制通道是否有回应。 */
    @Volatile
    private var controlChannelOk: Boolean = false

    private var endpointIn: UsbEndpoint? = null
    private var endpointOut: UsbEndpoint? = null
    /**
     * Direct buffers of BULK_CHUNK bytes that the resident requests read into and write from. They
     * are allocated only after both requests initialize, and dropped on close.
     */
    private var inBuf: ByteBuffer? = null
    private var outBuf: ByteBuffer? = null
    private var reqIn: UsbRequest? = null
    private var reqOut: UsbRequest? = null
    /**
     * Number of valid received bytes at the front of rxBuffer that have not yet been consumed as a
     * container. It is zeroed on connect, endpoint reset, retry and close, so stale bytes are
     * never parsed as a new container header.
     */
    private var rxLength: Int = 0
    private var usbInterface: UsbInterface? = null

    /**
     * 事务编号计数器：从 -1 原子递增，首个编号为 0。
     */
    private val transactionCounter = AtomicInteger(-1)
    /**
     * Ids are drawn inside the queued block, so two concurrent callers get ids in the order their
     * commands actually go out, for example 0 and then 1.
     */
    private fun nextTransactionId(): Int = transactionCounter.incrementAndGet()

    /**
     * 用户主动下载期间由 UI 置为 true：此时 GetObject / GetObjectInfo 以及 0x9421 / 0x9431
     * 也走 [PtpSerialQueue.submit] 的 priority 插队路径。
     *
     * UI 线程写、IO 线程读，故用 volatile。
     */
    @Volatile
    private var userDownloadActive: Boolean = false

    /**
     * Priority is computed when transact submits, so the flag only affects commands submitted
     * after the change.
     */
    override fun setUserDownloadActive(active: Boolean) {
        userDownloadActive = active
    }

    /** 诊断接口：透传底层队列的运行统计串。*/
    override fun queueStats(): String = queue.stats()

    /**
     * 所有对底层 USB 资源（reqIn / reqOut / 缓冲 / rxBuffer / usbInterface / connection）的
     * 访问都经由这个队列串行化。
     */
    private val queue = PtpSerialQueue("usb")

    private fun log(msg: String) {
        logger?.invoke(msg)
    }

    /**
     * Joins manufacturer and product names and trims the result, so a missing name leaves no stray
     * space. For example, a null manufacturer with product "X" gives "USB X"; if both are absent,
     * the generic label is used.
     */
    override val description: String
        get() {
            val m = device.manufacturerName.orEmpty()
            val p = device.productName.orEmpty()
            val name = (m + " " + p).trim()
            return if (name.isEmpty()) "USB 相机" else "USB $name"
        }

    override val isConnected: Boolean get() = connection != null

    /**
     * Runs in the queue's exclusive section, so no transaction can interleave with endpoint setup.
     */
    override fun connect() = queue.exclusive { connectInternal() }

    private fun connectInternal() {
        // A second connect on a live link is a no-op and does not reopen the device.
        if (isConnected) return
        val conn = usbManager.openDevice(device) ?: throw PtpException(
            "无法打开 USB 设备。请确认已授予本应用的 USB 访问权限（重新插拔相机通常会自动弹出授权提示）。",
        )
        // With no candidate, the opened connection is closed before throwing so that the device
        // handle is not kept.
        val candidates = candidateInterfaces()
        if (candidates.isEmpty()) {
            conn.close()
            throw PtpException(
                "设备 ${device.deviceName} 上没有可用的批量端点。请在相机上把 USB 模式设为「MTP/PTP」（不是大容量存储），然后重新插拔。",
            )
        }

        // 依次尝试每个候选接口（优先 PTP），任一成功就停；失败原因记进错误列表。
        val errors = mutableListOf<String>()
        for (intf in candidates) {
            val epIn = findBulkEndpoint(intf, UsbConstants.USB_DIR_IN)
            val epOut = findBulkEndpoint(intf, UsbConstants.USB_DIR_OUT)
            if (epIn == null || epOut == null) {
                errors.add("接口${intf.id}(class=${intf.interfaceClass}) 缺批量端点")
                continue
            }
            // With force=true, claimInterface detaches any kernel driver bound to the interface. A
            // false return records a reason and moves on to the next candidate.
            val claimed = conn.claimInterface(intf, true)
            if (!claimed) {
                errors.add("接口${intf.id} 占用失败（可能被其它 App 占用）")
                continue
            }

            // 非默认备用设置时切换到该设置。
            if (intf.alternateSetting != 0) {
                // A failed switch of alternate setting is ignored, and the interface is still
                // used.
                runCatching { conn.setInterface(intf) }
            }
            this.connection = conn
            this.usbInterface = intf
            this.endpointIn = epIn
            this.endpointOut = epOut
            this.rxLength = 0
            // Re-armed on every connect, so the first transaction of the new link uses
            // FIRST_TX_TIMEOUT_MS and logs its raw command container.
            this.firstTxAfterConnect = true

            // 为 IN/OUT 各建一个常驻 UsbRequest；初始化失败视为该接口不可用。
            val inRequest = runCatching { UsbRequest().takeIf { it.initialize(conn, epIn) } }.getOrNull()
            val outRequest = runCatching { UsbRequest().takeIf { it.initialize(conn, epOut) } }.getOrNull()
            // Whichever request did initialize is closed and the interface is released before the
            // next candidate is tried.
            if (inRequest == null || outRequest == null) {
                runCatching { inRequest?.close() }
                runCatching { outRequest?.close() }
                runCatching { conn.releaseInterface(intf) }
                // Not connected through this interface after all, so isConnected stays false.
                this.connection = null; this.usbInterface = null; this.endpointIn = null; this.endpointOut = null
                errors.add("接口${intf.id} 无法初始化批量请求")
                continue
            }
            reqIn = inRequest
            reqOut = outRequest
            // Both requests share these buffers for every transfer; their position and limit bound
            // each transfer's size.
            inBuf = ByteBuffer.allocateDirect(BULK_CHUNK)
            outBuf = ByteBuffer.allocateDirect(BULK_CHUNK)
            log("批量收发方式：UsbRequest 异步（与 ZTransfer 一致）")
            log(
                "USB 已认领接口 ${intf.id}" +
                    "（class=${intf.interfaceClass} subclass=${intf.interfaceSubclass} alt=${intf.alternateSetting}）；" +
                    "EP OUT=0x%02X IN=0x%02X；deviceId=${device.deviceId} 路径=${device.deviceName}".format(
                        epOut.address, epIn.address,
                    ),
            )

            // 认领接口后稍等片刻再发命令。
            try { Thread.sleep(SETTLE_AFTER_CLAIM_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }

            // The self-check only sets controlChannelOk and logs. It never fails connect, so the
            // return below always follows.
            awaitStillImageReady(conn)
            return
        }
        // Reached only when every candidate was skipped. The message joins the per-interface
        // reasons collected above.
        conn.close()
        throw PtpException(
            "USB 连接失败：所有接口都写不进去（" + errors.joinToString("；") + "）。请确认：①相机 USB 模式是 MTP/PTP；②没有其它 App 占用相机；③重新插拔一次。",
        )
    }

    /** 候选接口：先 Still Image 类接口，再其它同时具备批量 IN/OUT 端点的接口。 */
    private fun candidateInterfaces(): List<UsbInterface> {
        // Two passes put Still Image class interfaces first, whatever their index. The second pass
        // adds every other interface that has both bulk directions and skips ones already added. A
        // Still Image interface is listed even without bulk endpoints; connectInternal then skips
        // it and records why.
        val primary = mutableListOf<UsbInterface>()
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE) primary.add(intf)
        }
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf !in primary && findBulkEndpoint(intf, UsbConstants.USB_DIR_IN) != null &&
                findBulkEndpoint(intf, UsbConstants.USB_DIR_OUT) != null
            ) {
                primary.add(intf)
            }
        }
        return primary
    }

    /**
     * Returns the first bulk endpoint of the given direction in descriptor order, or null when
     * there is none.
     */
    private fun findBulkEndpoint(intf: UsbInterface, direction: Int): UsbEndpoint? =
        (0 until intf.endpointCount)
            .map { intf.getEndpoint(it) }
            .firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction
            }

    private fun findInterruptEndpoint(intf: UsbInterface, direction: Int): UsbEndpoint? =
        (0 until intf.endpointCount)
            .map { intf.getEndpoint(it) }
            .firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_INT && it.direction == direction
            }

    /**
     * 标准 USB `CLEAR_FEATURE(ENDPOINT_HALT)` 控制请求：bmRequestType=0x02（主机→端点、
     * 标准请求、派发 = 端点），bRequest=1，wValue=0（ENDPOINT_HALT），wIndex=端点地址。
     *
     * 此方法**吞掉**任何异常、失败只写日志。
     */
    private fun clearHalt(conn: UsbDeviceConnection, ep: UsbEndpoint) {
        // Any exception from controlTransfer is mapped to -1, so it is logged the same way as a
        // negative return code.
        val rc = runCatching {
            conn.controlTransfer(
                /* requestType */ 0x02,
                /* request     */ 0x01,
                /* value       */ 0x0000,
                /* index       */ ep.address,
                /* buffer      */ null,
                /* length      */ 0,
                /* timeout     */ 500,
            )
        }.getOrElse { -1 }
        if (rc < 0) {
            log("CLEAR_FEATURE(ENDPOINT_HALT) EP 0x%02X 失败（返回 $rc）".format(ep.address))
        }
    }

    /** 发送 PTP 命令，必要时追加数据阶段，并读回响应（含可选的数据容器）。 */
    override fun transact(
        command: PtpCodec.Command,
        outData: ByteArray?,
        expectData: Boolean,
        progress: TransferProgress?,
        dataSink: OutputStream?,
    ): PtpTransactionResult = queue.submit(isPriority(command.operationCode)) {
        // transactionId 在队列内分配，与实际发出的顺序一致。
        transactInternal(
            command.copy(transactionId = nextTransactionId()),
            outData,
            expectData,
            progress,
        ).let { r ->
            // Data bound for a sink goes there, as over PTP/IP, and is not returned as well.
            if (dataSink == null) r else PtpTransactionResult(r.response).also { dataSink.write(r.data) }
        }
    }

    /**
     * 插队判定：0x90C8 任何时候都优先；GetObject(0x1009) / GetObjectInfo(0x1008) / 0x9421 / 0x9431
     * 仅在用户主动下载期间优先。
     */
    private fun isPriority(op: Int): Boolean =
        op == Ptp.Operation.DEVICE_READY ||
            userDownloadActive &&
            (
                op == Ptp.Operation.NIKON_GET_OBJECT_ATTR ||
                    op == Ptp.Operation.NIKON_GET_OBJECT_DATA ||
                    op == Ptp.Operation.GET_OBJECT ||
                    op == Ptp.Operation.GET_OBJECT_INFO
                )

    /**
     * Exposes the same queue's exclusive section, so a caller can run a multi-step sequence
     * without other transactions interleaving.
     */
    override fun <T> exclusive(block: () -> T): T = queue.exclusive(block)

    private fun transactInternal(
        command: PtpCodec.Command,
        outData: ByteArray?,
        expectData: Boolean,
        progress: TransferProgress?,
    ): PtpTransactionResult {
        // Throws IllegalStateException when there is no link. markDead leaves connection null, so
        // after a fatal error every call fails here until connect succeeds again.
        val conn = connection ?: error("尚未连接相机（$description）")

        // 首次超时且一个字节都没收到时：复位相机 PTP 状态机与端点后重试同一笔，只重试一次。
        var zeroRetried = false
        while (true) {
            // Snapshot of the buffered byte count before the attempt. Comparing it after a timeout
            // shows whether any bytes arrived during the attempt.
            val initRxLength = rxLength
            // Only an attempt made while firstTxAfterConnect is set and before any retry uses
            // FIRST_TX_TIMEOUT_MS. With the defaults, a silent camera fails the first try after
            // 6000 ms, and the retry then waits up to 20000 ms.
            val readTimeout = if (zeroRetried || !firstTxAfterConnect) {
                readTimeoutMs
            } else {
                FIRST_TX_TIMEOUT_MS
            }
            try {
                val result = doTransact(conn, command, outData, expectData, progress, readTimeout)
                firstTxAfterConnect = false
                return result
            } catch (e: UsbTimeout) {
                val rxDelta = rxLength - initRxLength
                // Only one retry, and only when the buffer did not grow. A timeout after partial
                // data, or a second timeout, kills the link.
                if (!zeroRetried && rxDelta <= 0) {
                    zeroRetried = true
                    log("接收超时且 0 字节：先复位相机 PTP 状态机，再重试同一笔")
                    // DeviceReset asks the camera to reset its class state, and resetEndpoints
                    // clears halts and leftover input. rxLength is zeroed again, so the retry
                    // starts from an empty buffer and resends the same command with the same
                    // transaction id.
                    log("DeviceReset → ${stillImageReset(conn)}（0=成功；-1=相机不支持或控制端点 STALL）")
                    resetEndpoints(conn)
                    try { Thread.sleep(DEVICE_RESET_SETTLE_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                    rxLength = 0
                    continue
                }
                firstTxAfterConnect = false
                // markDead closes the connection before the exception is built, so the caller sees
                // a disconnected transport.
                markDead(e.message ?: "USB 接收超时")
                // controlChannelOk comes from the connect-time self-check and selects which
                // diagnosis is appended to the message.
                val diag = if (controlChannelOk) {
                    "★ 自检结论：相机的 Still Image 控制通道**有回应**（GetDeviceStatus 成功），说明它确实在 USB-PTP 模式下工作，是批量数据通道没把命令送到/被别的程序抢读。请先关掉 SnapBridge、系统相册的自动导入、以及其它相机 App 再试；仍不行就需要抓包比对。"
                } else {
                    "★ 自检结论：相机连 Still Image 控制请求**都不回应**，基本可以确定它没有进入 USB-PTP 模式（或 PTP 状态机已死锁）——这一条改代码修不了，只能动相机。"
                }
                throw PtpException(
                    "${e.message}。相机**收到了命令但没有处理**（0 字节回应）。\n\n$diag\n\n" +
                        "相机端请按顺序确认：\n" +
                        "① 相机是否开机、屏幕亮着（按一下快门键唤醒，别停在待机）；\n" +
                        "② 菜单 → 网络 → USB 数据连接 → 选「MTP/PTP」（不是 iPhone）；\n" +
                        "③ 菜单 → 设置 → USB 供电 → **关闭**（尼康官方建议：开着会让连接不稳）；\n" +
                        "④ 相机 Wi-Fi 必须关闭（菜单 → 网络 → 连接至智能设备 → 关闭）；\n" +
                        "⑤ 之前失败过的话，请把相机**关机 → 拔电池 10 秒 → 装回开机**——只拔插数据线不够，相机的 PTP 状态机会卡在上一次失败的事务里。",
                )
            }
        }
    }

    /**
     * Lets transactInternal tell a read timeout, which may be retried, apart from other failures,
     * which propagate directly.
     */
    private class UsbTimeout(message: String) : Exception(message)

    private fun doTransact(
        conn: UsbDeviceConnection,
        command: PtpCodec.Command,
        outData: ByteArray?,
        expectData: Boolean,
        progress: TransferProgress?,
        readTimeout: Int,
    ): PtpTransactionResult {
        log(
            "TX 命令 op=0x%04X tx=%d 参数=%s%s".format(
                command.operationCode,
                command.transactionId,
                command.parameters,
                if (outData != null) "，数据 ${outData.size}B" else "",
            ),
        )
        // 发命令 + 可选数据
        val cmdBytes = PtpCodec.encodeCommand(command)
        /**
         * The hex dump is written only while firstTxAfterConnect is set. For example, bytes 0x0C
         * and 0x00 print as "0C 00".
         */
        if (firstTxAfterConnect) {
            log("TX 原始容器 ${cmdBytes.size}B：" + cmdBytes.joinToString(" ") { b -> (b.toInt() and 0xFF).toString(16).padStart(2, '0').uppercase() })
        }
        /**
         * The command and the optional data container go out as separate bulk writes, and each may
         * be followed by a zero-length packet.
         */
        bulkWrite(conn, cmdBytes)

        if (outData != null) {
            // The data container reuses the command's operation code and transaction id.
            val dataBytes = PtpCodec.encodeData(command.operationCode, command.transactionId, outData)
            bulkWrite(conn, dataBytes)
        }

        // 读响应；可能先是数据容器（类型 2），之后才是应答容器（类型 3）
        var responseData = ByteArray(0)
        /**
         * At most one data container is accepted before the response; a second data container
         * fails the require below.
         */
        var resp = readContainer(conn, readTimeout)
        if (resp.type == 2) {
            responseData = resp.payload
            // Progress is reported once, after the whole data container is buffered, with done and
            // total equal.
            progress?.onProgress(responseData.size.toLong(), responseData.size.toLong())
            resp = readContainer(conn, readTimeout)
        }
        /**
         * require throws IllegalArgumentException, which the UsbTimeout catch in transactInternal
         * does not handle. A wrong container type therefore propagates with no retry and without
         * closing the link.
         */
        require(resp.type == 3) {
            "期望应答容器，实际收到类型 ${resp.type}"
        }
        /**
         * Only a log warning; a successful response with an empty payload is still returned
         * normally.
         */
        if (expectData && responseData.isEmpty() && resp.code == Ptp.Response.OK) {
            log("⚠ 相机应答成功但数据为空（op=0x%04X）".format(command.operationCode))
        }
        log(
            "RX 应答 op=0x%04X tx=%d → 0x%04X %s%s".format(
                command.operationCode,
                resp.transactionId,
                resp.code,
                Ptp.Response.describe(resp.code),
                if (responseData.isNotEmpty()) "，数据 ${responseData.size}B" else "",
            ),
        )

        /**
         * When no data container arrived, the result carries the empty array created above.
         */
        val response = PtpCodec.Response(
            resp.code,
            resp.transactionId,
            resp.parameters,
        )
        return PtpTransactionResult(response, responseData)
    }

    // ---------- 接收缓冲（跨批量包累积） ----------
    //
    // 单个 PTP 容器可能分多个批量包到达，单次读只拿一包，跨包拼接在 rxBuffer 里完成：
    // {rxBuffer 里已够一个完整容器 → 解码返回；否则再读一包追加到 rxBuffer 末尾}。
    // 容器长度受 [MAX_CONTAINER_BYTES] 限制，防止坏帧把缓冲顶爆。
    private var rxBuffer = ByteArray(BULK_CHUNK)

    /** 连接后是否还没有完成过第一笔事务；首笔用 [FIRST_TX_TIMEOUT_MS] 并记录原始命令容器。 */
    private var firstTxAfterConnect = true

    /**
     * Loops until rxBuffer holds a whole container. It checks the declared length once 12 header
     * bytes are present, grows the buffer if needed, then reads one more packet. Bytes past the
     * returned container stay buffered for the next call.
     */
    private fun readContainer(conn: UsbDeviceConnection, timeoutMs: Int): PtpCodec.Container {
        endpointIn ?: error("批量输入端点未就绪")
        var zeroBlockCount = 0
        while (true) {
            // 已有完整容器 → 解码返回
            if (rxLength >= 12) {
                // The declared total length includes the 12-byte header. Values below 12 or above
                // MAX_CONTAINER_BYTES throw instead of waiting forever or growing without bound.
                val totalLen = PtpCodec.peekLength(rxBuffer)
                require(totalLen >= 12) {
                    "PTP 容器长度非法：$totalLen（已收到 $rxLength 字节）"
                }
                require(totalLen <= MAX_CONTAINER_BYTES) {
                    "PTP 容器长度异常：$totalLen 字节，超过上限 $MAX_CONTAINER_BYTES"
                }
                if (rxLength >= totalLen) {
                    // 切出这个容器，剩余字节挪到缓冲前端
                    val result = rxBuffer.copyOf(totalLen)
                    val remain = rxLength - totalLen
                    if (remain > 0) System.arraycopy(rxBuffer, totalLen, rxBuffer, 0, remain)
                    rxLength = remain
                    val container = PtpCodec.decode(result)
                    if (container.type == 2) {
                        log("RX 数据 op=0x%04X tx=%d ${container.payload.size}B".format(container.code, container.transactionId))
                    }
                    return container
                }
            }
            // 已知容器长度时，一次把缓冲扩到能装下整个容器。
            if (rxLength >= 4) {
                // Example: once the first 4 bytes of a 200000-byte data container arrive, the
                // 65536-byte buffer grows to exactly 200000, so the doubling path below is not
                // needed.
                val pktHint = PtpCodec.peekLength(rxBuffer)
                if (pktHint in 12..MAX_CONTAINER_BYTES && pktHint > rxBuffer.size) {
                    rxBuffer = rxBuffer.copyOf(pktHint)
                }
            }
            // 缓冲已满但容器仍不完整：翻倍扩容（不超过上限）
            if (rxLength >= rxBuffer.size) {
                // Doubles a full buffer, for example 65536 to 131072, and never grows it past
                // MAX_CONTAINER_BYTES.
                rxBuffer = rxBuffer.copyOf(minOf(rxBuffer.size * 2, MAX_CONTAINER_BYTES))
            }
            val readStart = System.currentTimeMillis()
            // Each read asks for at most BULK_CHUNK bytes and no more than the free space left in
            // rxBuffer.
            val n = bulkReadOnce(conn, minOf(BULK_CHUNK, rxBuffer.size - rxLength), timeoutMs)
            if (n < 0) {
                val dt = System.currentTimeMillis() - readStart
                // A failure that returns in under 200 ms is flagged, because a real timeout would
                // have used the whole wait.
                throw UsbTimeout("USB 接收超时（已收到 $rxLength 字节，等待 ${dt}ms" +
                    (if (dt < 200) "，返回很快：端点可能被 STALL" else "") +
                    "）")
            }
            // Zero-length packets are skipped. The ninth in a row throws a plain PtpException,
            // which transactInternal does not retry.
            if (n == 0) {
                zeroBlockCount++
                if (zeroBlockCount > 8) {
                    throw PtpException("USB 连续收到 $zeroBlockCount 个零长度包，没有有效数据。请重新插拔相机后再试。")
                }
                continue
            }
            zeroBlockCount = 0
            // The completed request filled inBuf from position 0, so n bytes are copied from there
            // to the end of the buffered data.
            inBuf?.let {
                it.position(0)
                it.get(rxBuffer, rxLength, n)
            }
            rxLength += n
        }
    }

    /**
     * 队列式 IN 读：queue 一次后用 `requestWait(timeoutMs)` 同步等待完成，数据留在 [inBuf] 里。
     *
     * 返回值语义：>0 实读字节；0 零长度包；-1 超时、失败或 cancel。
     */
    private fun bulkReadOnce(conn: UsbDeviceConnection, maxLen: Int, timeoutMs: Int): Int {
        // A missing request or buffer, as after close, returns -1, the same as a timeout.
        val req = reqIn ?: return -1
        val buf = inBuf ?: return -1
        // Caps the transfer at the buffer capacity; for example, a maxLen of 200000 becomes 65536.
        val capped = minOf(maxLen, buf.capacity())
        if (capped <= 0) return -1
        buf.clear()
        buf.limit(capped)
        if (!req.queue(buf)) {
            // 入队失败：先 cancel 再重排一次。
            runCatching { req.cancel() }
            buf.clear(); buf.limit(capped)
            if (!req.queue(buf)) return -1
        }
        val arrived = try {
            // requestWait returns whichever request on this connection completed. A
            // TimeoutException is treated like a null result.
            conn.requestWait(timeoutMs.toLong())
        } catch (_: TimeoutException) {
            null
        }
        if (arrived == null) {
            // 超时或出错：cancel 掉挂起的请求，下次才能重新入队。
            runCatching { req.cancel() }
            return -1
        }
        // Completion of a different request on the connection counts as a failed read here.
        if (arrived !== req) return -1
        // After completion, the buffer position equals the number of bytes received, so 0 means a
        // zero-length packet.
        return buf.position()
    }

    /**
     * UsbRequest 写一包。与 [bulkReadOnce] 对称。单次最大 [BULK_CHUNK]。
     */
    private fun bulkWriteOnce(conn: UsbDeviceConnection, bytes: ByteArray, off: Int, len: Int, timeoutMs: Int): Int {
        val req = reqOut ?: return -1
        val buf = outBuf ?: return -1
        // A chunk larger than the buffer is refused with -1; bulkWrite never passes more than
        // BULK_CHUNK.
        if (len > buf.capacity()) return -1
        buf.clear()
        if (len > 0) buf.put(bytes, off, len)
        buf.flip() // position=0、limit=len，只发送写入的部分
        if (!req.queue(buf)) {
            runCatching { req.cancel() }
            buf.clear()
            if (len > 0) buf.put(bytes, off, len)
            buf.flip()
            if (!req.queue(buf)) return -1
        }
        val arrived = try {
            conn.requestWait(timeoutMs.toLong())
        } catch (_: TimeoutException) {
            null
        }
        if (arrived == null) {
            runCatching { req.cancel() }
            return -1
        }
        // On success the requested length is reported, so bulkWrite treats the whole chunk as
        // sent.
        return if (arrived === req) len else -1
    }

    private fun bulkWrite(conn: UsbDeviceConnection, bytes: ByteArray) {
        val ep = endpointOut ?: error("批量输出端点未就绪")

        // Each chunk gets one retry after resetEndpoints. That reset also drains input and zeroes
        // rxLength.
        fun write(offset: Int, chunk: Int): Int {
            var n = bulkWriteOnce(conn, bytes, offset, chunk, writeTimeoutMs)
            if (n < 0) {
                log("TX 失败（第 1 次，偏移 $offset/${bytes.size}）：复位端点后重试")
                resetEndpoints(conn)
                n = bulkWriteOnce(conn, bytes, offset, chunk, writeTimeoutMs)
            }
            return n
        }

        var off = 0
        while (off < bytes.size) {
            // Example: 150000 bytes go out as chunks of 65536, 65536 and 18928.
            val chunk = minOf(BULK_CHUNK, bytes.size - off)
            val n = write(off, chunk)
            if (n < 0) {
                val desc = "偏移 $off/${bytes.size}，EP 0x%02X，接口 class=${usbInterface?.interfaceClass ?: -1}".format(
                    Locale.US,
                    ep.address,
                )
                log("TX 失败（复位后仍失败）：$desc")
                // The link is closed before throwing, so the caller must connect again.
                markDead("USB 发送失败（$desc）")
                throw PtpException(
                    "USB 发送失败（$desc）。" +
                        "已自动尝试复位端点仍未恢复；接下来会重连一次，若仍失败请拔插数据线。" +
                        "请确认：①相机 USB 模式是 MTP/PTP；②先关掉 SnapBridge/相册等占用者。",
                )
            }
            off += n
        }
        // 总长正好是包长整数倍时补发一个零长度包，标记容器结束
        if (bytes.isNotEmpty() && bytes.size % ep.maxPacketSize == 0) {
            runCatching { bulkWriteOnce(conn, ByteArray(0), 0, 0, writeTimeoutMs) }
        }
    }

    // ==================== 诊断：逐条探测相机能响应哪些 PTP 命令 ====================

    fun probe(): List<String> {
        // Without a link, probe returns a single message instead of throwing.
        if (connection == null) return listOf("尚未连接相机")
        // Clears buffered input, then sends GetDeviceInfo, OpenSession, GetStorageIDs and
        // GetObjectHandles in that order through transact. Each command therefore goes through the
        // queue and gets a fresh transaction id, whatever id is written in the commands below. The
        // buffer is cleared on the queue too, so a transaction already running keeps its bytes.
        queue.submit { rxLength = 0 }
        val results = mutableListOf<String>()
        var aborted = false
        // Times one transact call. On success it adds a ✅ line with the response code and data
        // size; on failure it adds a ❌ line, sets aborted and returns null.
        fun step(label: String, command: PtpCodec.Command, expectData: Boolean): PtpTransactionResult? {
            val t0 = System.nanoTime()
            val r = runCatching { transact(command, null, expectData, null) }
            val ms = (System.nanoTime() - t0) / 1_000_000
            r.onSuccess { res ->
                val code = res.response.responseCode
                val tag = Ptp.Response.describe(code)
                val detail = if (res.data.isNotEmpty()) "，数据 ${res.data.size}B" else "，无数据"
                results.add("✅ $label → 0x%04X %s，%dms%s".format(code, tag, ms, detail))
                log("USB 探测 ${results.last()}")
            }
            r.onFailure { e ->
                results.add("❌ $label → ${e.message ?: e.javaClass.simpleName}（${ms}ms）")
                log("USB 探测 ${results.last()}")
                aborted = true
            }
            return r.getOrNull()
        }

        // ① GetDeviceInfo
        val info = step(
            "GetDeviceInfo(0x1001)",
            PtpCodec.Command(Ptp.Operation.GET_DEVICE_INFO, 0),
            expectData = true,
        )
        if (aborted) {
            // 第一条命令就失败，后续命令不再发。
            results.add("→ 首条命令就失败：相机完全没有回应，后面的命令不再发（避免通道错位）。")
            return results
        }
        // A parse failure is reported as a result line; it does not abort the probe.
        info?.takeIf { it.data.isNotEmpty() }?.let {
            runCatching { PtpDataParser.parseDeviceInfo(it.data) }.onSuccess { d ->
                results.add("   机身：${d.manufacturer} ${d.model}，固件 ${d.deviceVersion}，支持操作 ${d.operationsSupported.size} 条")
            }.onFailure { e ->
                results.add("   设备信息解析失败（${e.message}），原始 ${it.data.size}B")
            }
        }

        // ② OpenSession
        val open = step(
            "OpenSession(0x1002)",
            PtpCodec.Command(Ptp.Operation.OPEN_SESSION, 1, listOf(1)),
            expectData = false,
        )
        if (aborted) return results
        // Continues when the session opened or the code is 0x201E, which PTP uses for a session
        // already open. Any other non-OK code stops, because the later commands need a session.
        if (open != null && !open.isOk && open.response.responseCode != 0x201E) {
            results.add("→ 打开会话被拒（0x%04X），后面依赖会话的命令不再发。".format(open.response.responseCode))
            return results
        }

        // ③ GetStorageIDs
        val sids = step(
            "GetStorageIDs(0x1004)",
            PtpCodec.Command(Ptp.Operation.GET_STORAGE_IDS, 2),
            expectData = true,
        )
        if (aborted) return results
        // Storage ID data starts with a 32-bit count, and the first ID sits at offset 4. Fewer
        // than 8 bytes means no usable ID, so -1 is used.
        val sid = sids?.let {
            if (it.data.size >= 8) readU32(it.data, 4) else -1
        } ?: -1
        results.add("   使用存储卡 ID=0x%08X".format(sid))

        // ④ GetObjectHandles
        val objs = step(
            "GetObjectHandles(0x1007)",
            PtpCodec.Command(
                Ptp.Operation.GET_OBJECT_HANDLES,
                3,
                listOf(sid, 0x0000, -1),
            ),
            expectData = true,
        )
        if (!aborted && objs != null) {
            // Handle array data begins with its element count, which is read as little-endian.
            val n = if (objs.data.size >= 4) readU32(objs.data, 0) else 0
            results.add("   相机报告 $n 个对象（照片/视频/目录）")
        }

        // 给结论
        val anyFailed = results.any { it.startsWith("❌") }
        // Any ❌ line, including one from the last step, selects the partial-channel verdict.
        if (anyFailed) {
            results.add("→ 通道部分可用：看上面第一条 ❌ 的位置。")
        } else {
            results.add("→ 通道完全正常：USB-PTP 可以用了。")
        }
        return results
    }

    /**
     * Reads a little-endian 32-bit value as an Int, and returns 0 when the bytes run out. Example:
     * bytes 01 00 01 00 give 0x00010001, which is 65537.
     */
    private fun readU32(bytes: ByteArray, offset: Int): Int {
        if (offset + 4 > bytes.size) return 0
        return (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)
    }

    // ==================== Still Image 类控制请求 ====================

    /**
     * Still Image 类 GetDeviceStatus（bmRequestType=0xA1，bRequest=0x67）。
     * 返回读到的字节数；未认领接口或控制传输出错时返回 -1。
     */
    private fun stillImageStatus(conn: UsbDeviceConnection): Int {
        // Needs the claimed interface, because the class request addresses it by id in wIndex.
        val ifc = usbInterface ?: return -1
        val buf = ByteArray(4)
        return runCatching {
            conn.controlTransfer(0xA1, 0x67, 0, ifc.id, buf, 4, 1000)
        }.getOrElse { -1 }
    }

    /**
     * 每 [READY_POLL_MS] 轮询一次 GetDeviceStatus，最多等 [READY_WAIT_MS]；
     * 结果记入 [controlChannelOk] 并写日志，不抛异常。
     */
    private fun awaitStillImageReady(conn: UsbDeviceConnection) {
        val deadline = System.currentTimeMillis() + READY_WAIT_MS
        while (true) {
            val sz = stillImageStatus(conn)
            // Equals the time elapsed since the start. For example, a reply on the third poll logs
            // about 800 ms, plus any time spent inside the control transfers.
            val waited = System.currentTimeMillis() - deadline + READY_WAIT_MS
            if (sz > 0) {
                controlChannelOk = true
                log("控制通道自检：GetDeviceStatus → ${sz}B，等待 ${waited}ms（相机 Still Image 层在响应）")
                return
            }
            // With 400 ms polls and a 2500 ms limit, a silent device is polled about seven times,
            // or fewer if each control transfer uses its own 1000 ms timeout.
            if (waited >= READY_WAIT_MS) {
                controlChannelOk = false
                log("控制通道自检：GetDeviceStatus 连续 ${waited}ms 无回应（返回 $sz）；若机身不支持该请求则属正常")
                return
            }
            // An interrupt restores the flag and returns without touching controlChannelOk, which
            // keeps its earlier value.
            try { Thread.sleep(READY_POLL_MS) } catch (_: InterruptedException) {
                Thread.currentThread().interrupt(); return
            }
        }
    }

    /** Still Image 类 DeviceReset（bmRequestType=0x21，bRequest=0x66）；出错返回 -1。 */
    private fun stillImageReset(conn: UsbDeviceConnection): Int {
        // Returns the control transfer result; this request has no data stage.
        val ifc = usbInterface ?: return -1
        return runCatching {
            conn.controlTransfer(0x21, 0x66, 0, ifc.id, null, 0, 1000)
        }.getOrElse { -1 }
    }

    /**
     * 端点复位：对当前接口重发 SET_INTERFACE，再对 OUT/IN 批量端点各发 CLEAR_FEATURE(ENDPOINT_HALT)，
     * 最后读掉 IN 端点残留数据并清空接收缓冲。
     */
    private fun resetEndpoints(conn: UsbDeviceConnection) {
        // SET_INTERFACE (request 0x0B to the interface) reselects the current alternate setting,
        // which resets that interface's endpoints. Errors are ignored.
        usbInterface?.let { ifc ->
            runCatching { conn.controlTransfer(0x01, 0x0B, /*SET_INTERFACE*/ ifc.alternateSetting, ifc.id, null, 0, 500) }
        }
        endpointOut?.let { clearHalt(conn, it) }
        endpointIn?.let { clearHalt(conn, it) }
        // Draining uses the resident IN request, so leftover bytes from an aborted transaction are
        // discarded instead of being parsed as the next container.
        drainInput(conn)
        rxLength = 0
    }

    /**
     * 以 30ms 超时读空 IN 端点的残留数据，最多 8 包，读不到数据就停。
     */
    private fun drainInput(conn: UsbDeviceConnection) {
        if (endpointIn == null) return
        var drained = 0
        // Stops at the first read that returns 0 or -1, so an idle endpoint costs a single 30 ms
        // wait.
        while (drained < 8 && bulkReadOnce(conn, BULK_CHUNK, timeoutMs = 30) > 0) {
            drained++
        }
        if (drained > 0) log("复位端点：清掉 IN 端点残留 $drained 包")
    }

    /**
     * 把本连接作废：直接调用 [closeInternal]，之后需重新连接。
     */
    private fun markDead(reason: String) {
        // Does nothing once closed, so repeated failures log only once.
        if (!isConnected) return
        log("USB 链路作废：$reason（下一次操作会自动重连）")
        closeInternal()
    }

    override fun close() {
        queue.exclusive { closeInternal() }
        queue.shutdown()
    }

    private fun closeInternal() {
        val conn = connection ?: return
        val intf = usbInterface
        // 先取消挂起的请求，再关闭它们。
        reqIn?.let { runCatching { it.cancel() } }
        reqOut?.let { runCatching { it.cancel() } }
        reqIn?.let { runCatching { it.close() } }
        reqOut?.let { runCatching { it.close() } }
        // Nulling the requests and buffers makes bulkReadOnce and bulkWriteOnce return -1 from
        // then on.
        reqIn = null
        reqOut = null
        inBuf = null
        outBuf = null
        if (intf != null) {
            // IOException from releasing or closing is swallowed, so the fields below are always
            // cleared.
            try {
                conn.releaseInterface(intf)
            } catch (_: IOException) {
            }
        }
        try {
            conn.close()
        } catch (_: IOException) {
        }
        connection = null
        usbInterface = null
        endpointIn = null
        endpointOut = null
        rxLength = 0
    }

    companion object {
        /** 单次批量收发的最大字节数。 */
        private const val BULK_CHUNK = 65536

        /**
         * 完整 PTP 容器最大长度。相机若声明 >64MB 直接拒收，避免意外响应让缓冲无限膨胀。
         */
        private const val MAX_CONTAINER_BYTES = 64 * 1024 * 1024

        /** 认领接口后、首次发命令前的等待时间。*/
        private const val SETTLE_AFTER_CLAIM_MS = 250L

        /** 连接后第一条命令的读超时（毫秒）。 */
        private const val FIRST_TX_TIMEOUT_MS = 6000

        /** 0 字节超时复位后、重试同一笔之前的等待时间。 */
        private const val DEVICE_RESET_SETTLE_MS = 500L

        /** 控制通道自检的轮询间隔与总等待时间。 */
        private const val READY_POLL_MS = 400L
        private const val READY_WAIT_MS = 2500L

        /** 尼康的 USB 厂商 ID。 */
        const val NIKON_VENDOR_ID = 0x04B0

        /** 按 VID 或制造商/产品名判断是否为尼康相机。 */
        fun isNikonCamera(device: UsbDevice): Boolean =
            device.vendorId == NIKON_VENDOR_ID ||
                (((device.manufacturerName ?: "") + " " + (device.productName ?: "")).contains("Nikon", true) ||
                    ((device.manufacturerName ?: "") + " " + (device.productName ?: "")).contains("尼康"))

        /** 枚举设备所有接口/端点，方便排查时判断设备拓扑；不做任何黑名单判定。 */
        fun describe(device: UsbDevice): String {
            // Builds one header line, one line per interface and one indented line per endpoint,
            // for example "  EP 0x81 type=2 dir=IN maxPkt=512".
            val sb = StringBuilder()
            sb.append("设备 %s  VID=%04X PID=%04X class=%d\n".format(
                device.deviceName, device.vendorId, device.productId, device.deviceClass,
            ))
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                sb.append(
                    "接口 $i: id=%d alt=%d class=%d 子类=%d 端点=%d\n".format(
                        intf.id, intf.alternateSetting, intf.interfaceClass, intf.interfaceSubclass, intf.endpointCount,
                    ),
                )
                for (j in 0 until intf.endpointCount) {
                    val ep = intf.getEndpoint(j)
                    sb.append("  EP 0x%02X type=%d dir=%s maxPkt=%d\n".format(
                        ep.address, ep.type,
                        if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT", ep.maxPacketSize,
                    ))
                }
            }
            return sb.toString()
        }
    }
}
