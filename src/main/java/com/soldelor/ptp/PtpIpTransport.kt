/*
 * Drives a camera session over the PTP/IP network protocol: one TCP socket carries operation
 * requests, data and responses, and an optional second socket carries camera events. connect()
 * runs on the serial queue. It opens the command socket and performs the init handshake, trying
 * request formats in turn if enabled. It records the session id that the event channel later
 * needs. transact() wraps each request in a queue job that assigns a transaction id and marks the
 * connection dead on IO failure. A daemon thread reads the event socket and fills a bounded queue
 * that the UI drains with pollEvent(). Companion state shares the GUID and the last accepted
 * request format across instances.
 */
package com.soldelor.ptp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 通过 Wi-Fi（PTP/IP）连接相机的 [PtpTransport] 实现。
 *
 * PTP/IP 由两条 TCP 通道组成：
 *   - 命令通道：发送操作请求、读取数据与响应。
 *   - 事件通道：单独开启的通道，用于异步相机事件。其读取循环运行在后台
 *     守护线程上，收到的事件排队后通过 [pollEvent] 取出。
 *
 * 所有事务通过 [PtpSerialQueue] 在内部串行化，因此调用方不需要自己加锁。
 */
class PtpIpTransport(
    private val host: String,
    private val port: Int = PtpIpCodec.DEFAULT_PORT,
    private val friendlyName: String = "Soldelor",
    private val connectTimeoutMs: Int = 8_000,
    /** 命令通道读取超时的另一个名字；未给 readTimeoutMs 时用它。 */
    commandTimeoutMs: Int = 20_000,
    private val readTimeoutMs: Int = commandTimeoutMs,
    private val enableEventChannel: Boolean = true,
    /** 首次握手失败后的重试次数；连同首次即 [maxConnectAttempts]。 */
    handshakeRetries: Int = 0,
    private val maxConnectAttempts: Int = 1 + handshakeRetries,
    /**
     * 连接时是否依次尝试 [FORMAT_ORDER] 中的各种请求格式；为 false 时固定使用
     * GUID_NAME_VERSION。
     */
    private val tryFormatVariants: Boolean = false,
    /** InitCommandRequest 中携带的连接号（仅含连接号的请求格式会发送）。 */
    private val connectionNumber: Int = 1,
    /** 命令通道是否开启 TCP keep-alive。 */
    private val keepAlive: Boolean = false,
    /** 为 true 时，链路断开后下一笔事务先重新握手。 */
    private val reconnect: Boolean = false,
    private val log: ((String) -> Unit)? = null,
) : PtpTransport {

    override val directReadLimitBytes: Int = DIRECT_READ_LIMIT_BYTES

    /** PTP/IP 直接走 TCP 流，大文件可以避免先整块缓存再复制。 */
    override val supportsStreamingData: Boolean = true

    /**
     * Volatile because callers set it from other threads while transact() reads it to choose a
     * queue priority.
     */
    @Volatile
    private var userDownloadActive: Boolean = false

    override fun setUserDownloadActive(active: Boolean) {
        userDownloadActive = active
    }

    /**
     * 缩略图批次进行时置 true。与 [userDownloadActive] 一起决定事务入队时的优先级。
     */
    @Volatile
    private var thumbnailPriorityActive: Boolean = false

    override fun setThumbnailPriorityActive(active: Boolean) {
        thumbnailPriorityActive = active
    }

    // ---- 会话状态（仅由队列线程以及连接期间的 connect() 访问）----
    private var commandSocket: Socket? = null
    @Volatile
    private var eventSocket: Socket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null
    var sessionId: Int = 0
        private set
    /** 为本 transport 固定一个持久 GUID，使重新连接与上一次保持身份一致。 */
    var stableGuid: ByteArray? = null
        set(guid) {
            // Takes precedence over the process-wide GUID for this instance only.
            require(guid == null || guid.size == 16) { "GUID 必须为 16 字节，收到 ${guid?.size}" }
            field = guid?.copyOf()
        }
    var cameraName: String = ""
        private set

    /**
     * 连接是否仍可用。握手成功后置 true；事务因 IO 错误失败或 close() 时置 false。
     */
    private val connected = AtomicBoolean(false)

    /** 连接失败时的原因（例如 Wi-Fi 被断开），供 UI 提示；暂无则为 null。 */
    @Volatile
    var deadReason: String? = null
        private set

    /** 来自相机主动的通知（事件通道上收到的新照片等）。 */
    private val eventQueue = ConcurrentLinkedQueue<PtpIpEvent>()
    private val maxQueuedEvents = 64

    // ---- 事务队列 ----
    private val queue = PtpSerialQueue("$host:$port")
    private val transactionCounter = AtomicInteger(0)

    /** 当前使用的请求格式在 [FORMAT_ORDER] 中的下标。 */
    private var formatIndex = cachedFormatIndex()
    /**
     * Entries are only ever added, never cleared, so the error message lists every format this
     * instance has had refused across all connect() calls.
     */
    private val triedFormats = mutableListOf<String>()

    /** 两次事务之间的间隔（毫秒）。 */
    private val INTER_REQUEST_GAP_MS = 30L

    /** 当前请求格式的名称；未启用 tryFormatVariants 时为 null。 */
    val currentFormatLabel: String?
        get() = if (tryFormatVariants) FORMAT_ORDER.getOrNull(formatIndex)?.label else null

    override val description: String get() = "PTP/IP $host:$port"

    /**
     * Zero and negative ids are never issued: at Int.MAX_VALUE the counter wraps negative, so it
     * is reset and 1 is returned.
     */
    @Synchronized
    private fun nextTransactionId(): Int {
        val value = transactionCounter.incrementAndGet()
        if (value > 0) return value
        transactionCounter.set(1)
        return 1
    }

    override fun queueStats(): String? = queue.stats()

    /** 返回下一个排队的相机事件（若有），否则返回 null。由 UI 轮询。 */
    fun pollEvent(): PtpIpEvent? {
        // Defensive trim down to the cap before taking the oldest remaining event.
        while (eventQueue.size > maxQueuedEvents) {
            eventQueue.poll()
        }
        return eventQueue.poll()
    }

    private fun offerEvent(event: PtpIpEvent) {
        // Drops the oldest events first, so with the 64-event cap a burst of 70 events keeps only
        // the newest 64.
        while (eventQueue.size >= maxQueuedEvents) {
            eventQueue.poll()
        }
        eventQueue.offer(event)
    }

    // ---- 连接 ----
    override val isConnected: Boolean
        get() = connected.get() && commandSocket?.isConnected == true

    override fun connect() {
        // Runs exclusively on the serial queue, so no transaction can interleave with the socket
        // being opened and the handshake.
        queue.exclusive { connectInternal() }
    }

    /**
     * **仅**从 [PtpSerialQueue] 线程调用（通过 [connect]）。
     *
     * 最多尝试 [maxConnectAttempts] 次，每次尝试前按退避表等待；启用 tryFormatVariants
     * 时每次尝试会从当前格式开始依次换用各种请求格式。
     */
    private fun connectInternal() {
        // Already connected makes connect() a no-op; reconnecting requires the flag to have been
        // cleared by markDead() or close().
        if (isConnected) return
        // 每次尝试前的等待时长（毫秒）。
        val backoffMs = longArrayOf(0L, 800L, 1_600L, 3_000L, 5_000L)
        // The attempt count is clamped to the backoff table, for example maxConnectAttempts = 3
        // waits 0, 800 and 1600 ms, and 10 is cut to 5 attempts.
        val attempts = maxConnectAttempts.coerceIn(1, backoffMs.size)
        var lastError: PtpException? = null
        val startIndex = formatIndex
        for (attempt in 0 until attempts) {
            // The first attempt never sleeps, whatever the table holds.
            if (attempt > 0 && backoffMs[attempt] > 0L) {
                try {
                    Thread.sleep(backoffMs[attempt])
                } catch (ie: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw PtpException("连接相机被中断", cause = ie)
                }
            }

            // Every attempt restarts from the same captured start index; with startIndex 2 and
            // five formats the order is 2, 3, 4, 0, 1.
            val scanOrder =
                if (tryFormatVariants) {
                    FORMAT_ORDER.indices.map { (startIndex + it) % FORMAT_ORDER.size }
                } else {
                    listOf(startIndex)
                }
            for (candidate in scanOrder) {
                // Set before the handshake so that handshake() sends this format and
                // rememberFormat() records it on success.
                formatIndex = candidate
                try {
                    openCommandSocket()
                    handshake()
                    connected.set(true)
                    log?.invoke("PTP/IP 已连接 $host:$port（$cameraName）")
                    if (enableEventChannel) {
                        runCatching { openEventChannelIfNeeded() }.onFailure { log?.invoke("事件通道未打开：${it.message}") }
                    }
                    return
                } catch (e: InitFailedException) {
                    // An explicit refusal moves on to the next format in this attempt; the
                    // accumulated list of labels is added to the message once more than one format
                    // was refused.
                    val label = FORMAT_ORDER[candidate].label
                    if (label !in triedFormats) {
                        triedFormats.add(label)
                    }
                    val tried =
                        buildString {
                            append(e.message ?: "相机拒绝了连接请求")
                            if (triedFormats.size > 1) {
                                append("；已尝试 ${triedFormats.size} 种请求格式：${triedFormats.joinToString("、")}")
                            }
                        }
                    lastError = PtpException(tried, cause = e)
                    runCatching { close() }
                } catch (e: HandshakeClosedException) {
                    // A camera that closes without answering is not retried with other formats in
                    // this attempt; control goes to the next backoff step.
                    runCatching { close() }
                    lastError = PtpException(e.message ?: "相机在握手阶段关闭了连接", cause = e)
                    // 不再尝试本轮剩余的格式，直接进入下一次尝试。
                    break
                } catch (e: HandshakeTimeoutException) {
                    // A timeout tries the next format in the same attempt.
                    runCatching { close() }
                    lastError = PtpException(e.message ?: "相机没有回应握手", cause = e)
                    continue
                } catch (e: IOException) {
                    // Any other IO failure aborts every remaining attempt. An IOException that is
                    // already a PtpException is rethrown as is.
                    runCatching { close() }
                    throw if (e is PtpException) e else PtpException("与相机握手失败：${e.message}", cause = e)
                }
            }
        }
        throw lastError ?: PtpException("相机拒绝连接（InitFail）")
    }

    /**
     * Leaves commandSocket, input and output untouched on failure, so the previous values remain
     * until close() clears them.
     */
    private fun openCommandSocket() {
        val socket = Socket()
        try {
            socket.tcpNoDelay = true
            socket.keepAlive = keepAlive
            // Buffer sizes are requested before connecting so they can apply to the new
            // connection; the platform may refuse or adjust them, hence runCatching.
            runCatching { socket.receiveBufferSize = SOCKET_BUFFER_BYTES }
            runCatching { socket.sendBufferSize = SOCKET_BUFFER_BYTES }
            socket.soTimeout = readTimeoutMs
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            // Records the size the OS actually granted, which can differ from the 4 MiB requested;
            // 0 if the query fails.
            socketBufferBytes = runCatching { socket.receiveBufferSize }.getOrDefault(0)
            lastSocketBufferBytes = socketBufferBytes
        } catch (e: IOException) {
            try {
                socket.close()
            } catch (_: IOException) {
            }
            throw PtpException("无法连接相机 $host:$port：${e.message}", cause = e)
        }
        commandSocket = socket
        input = BufferedInputStream(socket.getInputStream(), BUFFER_SIZE)
        output = BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE)
    }

    private fun handshake() {
        // Without a pinned GUID, each handshake sends a fresh random one because generateGuid()
        // does not store it.
        val guid = generateGuid()
        val format = if (tryFormatVariants) {
            FORMAT_ORDER.getOrElse(formatIndex) { FORMAT_ORDER.first() }
        } else {
            PtpIpCodec.InitRequestFormat.GUID_NAME_VERSION
        }
        val output = output!!
        PtpIpCodec.writeFully(output, PtpIpCodec.initCommandRequest(guid, friendlyName, format, connectionNumber))
        // Exactly one packet is read in reply. EOF and timeout are mapped to dedicated exceptions
        // so connectInternal() can decide whether to try another format.
        val (header, payload) = try {
            PtpIpCodec.readPacket(input!!)
        } catch (e: EOFException) {
            // 相机未回应就关闭了连接，换成更易理解的提示。
            throw HandshakeClosedException(
                "相机连上了但**没有回应握手就直接关闭了连接**。这表示相机此刻不接受新会话（通常是上一次会话还没释放，或官方 SnapBridge / 其它软件正占着）。\n" +
                    "处理：让相机停在「正在连接计算机」画面，等几秒再点一次；若反复如此，把相机的网络模式退出再重进一次（或关机重启相机）。",
                e,
            )
        } catch (e: SocketTimeoutException) {
            throw HandshakeTimeoutException(
                "相机在 $readTimeoutMs 毫秒内没有回应握手（端口通、但相机未处理本次请求）。",
                e,
            )
        }
        when (header.type) {
            // InitFail
            Ptp.PacketType.INIT_FAIL -> {
                val code = PtpIpCodec.parseInitFail(payload)
                throw InitFailedException(
                    "相机拒绝了连接（InitFail）——同一时刻只接受一个客户端，请确认官方 SnapBridge 已强制停止，且相机停在 Wi-Fi 连接界面",
                    code,
                )
            }
            // InitCommandAck
            Ptp.PacketType.INIT_COMMAND_ACK -> {
                val (sid, name) = PtpIpCodec.parseInitCommandAck(payload)
                // The session id is kept because the event channel handshake must quote it.
                sessionId = sid
                cameraName = name
                // 相机接受了这个变体——记住它，之后新建的 transport 从这里开始。
                rememberFormat(formatIndex)
            }
            else -> throw PtpException(
                "握手期望 InitCommandAck，收到 ${PtpIpCodec.describeType(header.type)}${String.format("（0x%08X）", header.type)}",
            )
        }
    }

    /** 事件通道未打开或已断开时重新打开。 */
    fun openEventChannelIfNeeded() {
        // An existing socket that is still open and connected is kept; anything else is closed and
        // replaced.
        val current = eventSocket
        if (current != null && !current.isClosed && current.isConnected) return
        try {
            current?.close()
        } catch (_: IOException) {
        }
        eventSocket = null
        openEventChannel()
    }

    /**
     * Must be called after a successful handshake, since the init event request carries sessionId.
     * It runs on the caller's thread, not through the serial queue.
     */
    private fun openEventChannel() {
        val socket = Socket()
        socket.tcpNoDelay = true
        // 读取超时后事件循环结束。
        socket.soTimeout = EVENT_READ_TIMEOUT_MS
        socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
        val out = BufferedOutputStream(socket.getOutputStream(), 4_096)
        val inp = BufferedInputStream(socket.getInputStream(), 4_096)
        try {
            PtpIpCodec.writeFully(out, PtpIpCodec.initEventRequest(sessionId))
            // Any failure in the write or read, including a wrong packet type, closes the fresh
            // socket before rethrowing.
            val (header, _) = PtpIpCodec.readPacket(inp)
            // 期望 InitEventAck
            if (header.type != Ptp.PacketType.INIT_EVENT_ACK) {
                throw PtpException("事件通道握手失败，收到 ${PtpIpCodec.describeType(header.type)}")
            }
        } catch (e: Throwable) {
            try {
                socket.close()
            } catch (_: IOException) {
            }
            throw e
        }
        // Assigned before the thread starts so the loop's final identity check sees this socket.
        eventSocket = socket
        val thread = Thread({ eventLoop(inp, socket) }, "ptp-ip-events")
        // A daemon thread, so it does not keep the process alive.
        thread.isDaemon = true
        thread.priority = Thread.NORM_PRIORITY
        thread.start()
    }

    private fun eventLoop(inp: BufferedInputStream, socket: Socket) {
        try {
            // Exits once the connection is marked dead or closed. Otherwise, 60 s without a packet
            // raises a read timeout that ends the loop through the catch below.
            while (connected.get()) {
                val (header, payload) = PtpIpCodec.readPacket(inp)
                // Event 包：前 2 字节为小端事件码，其后是事务号与参数。
                if (header.type == Ptp.PacketType.EVENT && payload.size >= 4) {
                    // Little-endian assembly, for example payload bytes 02 40 give 0x4002.
                    // Packets of other types, or shorter than 4 bytes, are silently skipped.
                    val code =
                        (payload[0].toInt() and 0xFF) or
                            ((payload[1].toInt() and 0xFF) shl 8)
                    offerEvent(PtpIpEvent(code, payload))
                }
            }
        } catch (e: Throwable) {
            // Keeps the first recorded reason, so a command-channel failure already noted by
            // markDead() is not overwritten.
            deadReason = deadReason ?: "事件通道异常：${e.message ?: e.javaClass.simpleName}"
        } finally {
            try {
                socket.close()
            } catch (_: IOException) {
            }
            // Cleared only if it is still the current socket, so a newer channel opened meanwhile
            // is left in place.
            if (eventSocket === socket) eventSocket = null
        }
    }

    // ---- PTP 事务 ----
    override fun transact(
        command: PtpCodec.Command,
        outData: ByteArray?,
        expectData: Boolean,
        progress: TransferProgress?,
        dataSink: OutputStream?,
    ): PtpTransactionResult {
        // Priority is fixed at submission from the flags as they are at that moment.
        val priority = shouldPrioritizePtpOperation(
            command.operationCode,
            userDownloadActive,
            thumbnailPriorityActive,
        )
        return queue.submit(priority) {
            val numbered =
                command.copy(transactionId = nextTransactionId())
            markDeadOnFailure {
                transactInternal(numbered, outData, expectData, progress, dataSink)
            }
        }
    }

    override fun <T> exclusive(block: () -> T): T = queue.exclusive(block)

    private fun transactInternal(
        command: PtpCodec.Command,
        outData: ByteArray?,
        expectData: Boolean,
        progress: TransferProgress?,
        dataSink: OutputStream? = null,
    ): PtpTransactionResult {
        // Fails fast after markDead() or close(), because sockets may be closed while input and
        // output still hold references.
        if (reconnect && !isConnected) connectInternal()
        check(isConnected) { "尚未连接相机（$description）" }
        val input = input ?: throw PtpException("连接已关闭（$description），请重连")
        val output = output ?: throw PtpException("连接已关闭（$description），请重连")

        // 两次事务之间留一点间隔；操作 0x9428 不等待。
        val gap = if (command.operationCode == Ptp.Operation.NIKON_GET_LIVE_VIEW_IMAGE_EX) 0L else INTER_REQUEST_GAP_MS
        if (gap > 0) {
            try {
                Thread.sleep(gap)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        // 部分操作使用单独的读取超时（毫秒）。
        val overrideTimeoutMs =
            when (command.operationCode) {
                Ptp.Operation.DEVICE_READY -> 6_000
                Ptp.Operation.NIKON_GET_DEVICE_PROP_VALUE_EX,
                Ptp.Operation.NIKON_SET_DEVICE_PROP_VALUE_EX,
                Ptp.Operation.NIKON_DELETE_DEVICE_PROPERTY_EX,
                -> 8_000
                Ptp.Operation.NIKON_END_LIVE_VIEW,
                Ptp.Operation.NIKON_STOP_LIVE_VIEW_FRAME,
                Ptp.Operation.NIKON_GET_LIVE_VIEW_IMAGE_EX,
                -> 5_000
                else -> null
            }

        // The socket's current timeout is saved and restored in finally, so a per-operation
        // override never leaks into later transactions.
        val currentSocket = commandSocket
        synchronized(this) {
            val previousTimeout = currentSocket?.soTimeout ?: readTimeoutMs
            if (overrideTimeoutMs != null) {
                runCatching { currentSocket?.soTimeout = overrideTimeoutMs }
            }
            return try {
                PtpIpCodec.writeFully(
                    output,
                    PtpIpCodec.operationRequest(command.operationCode, command.transactionId, command.parameters, outData != null),
                )

                // Outgoing data follows the request: a StartData packet announcing the size, then
                // the bytes.
                if (outData != null) {
                    PtpIpCodec.writeFully(
                        output,
                        PtpIpCodec.startData(command.transactionId, outData.size.toLong()),
                    )
                    // Payloads up to 256 KiB travel inside the single EndData packet.
                    if (outData.size <= DATA_CHUNK_SIZE) {
                        PtpIpCodec.writeFully(
                            output,
                            PtpIpCodec.endData(command.transactionId, outData),
                        )
                        progress?.onProgress(outData.size.toLong(), outData.size.toLong())
                    } else {
                        // Larger payloads go as Data packets followed by an empty EndData; for
                        // example 600 KiB is sent as 256, 256 and 88 KiB, with progress reported
                        // after each chunk.
                        var offset = 0
                        while (offset < outData.size) {
                            val length = minOf(DATA_CHUNK_SIZE, outData.size - offset)
                            PtpIpCodec.writeFully(
                                output,
                                PtpIpCodec.data(command.transactionId, outData.copyOfRange(offset, offset + length)),
                            )
                            offset += length
                            progress?.onProgress(offset.toLong(), outData.size.toLong())
                        }
                        PtpIpCodec.writeFully(output, PtpIpCodec.endData(command.transactionId))
                    }
                }

                // Overwritten by every packet read; only the last one, the OperationResponse, is
                // parsed after the loop.
                var responsePayload: ByteArray
                var dataBytes = ByteArray(0)
                val buffer = ByteArrayOutputStream()
                var declaredDataLength = -1L
                var receivedDataLength = 0L
                while (true) {
                    val (header, payload) = PtpIpCodec.readPacket(input)
                    responsePayload = payload
                    when (header.type) {
                        // StartData
                        Ptp.PacketType.START_DATA -> {
                            // Keeps the announced length for the completeness check and progress
                            // total, and discards anything buffered earlier.
                            declaredDataLength = PtpIpCodec.parseStartData(payload).second
                            buffer.reset()
                        }
                        // Data
                        Ptp.PacketType.DATA -> {
                            val (_, chunk) = PtpIpCodec.parseData(payload)
                            // With a sink, bytes are streamed out and only counted, so the
                            // returned data array stays empty.
                            if (dataSink != null) {
                                dataSink.write(chunk)
                                receivedDataLength += chunk.size
                                progress?.onProgress(receivedDataLength, declaredDataLength)
                            } else {
                                buffer.write(chunk)
                                progress?.onProgress(buffer.size().toLong(), declaredDataLength)
                            }
                        }
                        // EndData
                        Ptp.PacketType.END_DATA -> {
                            // An EndData packet may carry a final chunk; when buffering, no
                            // progress update is made for it.
                            val (_, tail) = PtpIpCodec.parseData(payload)
                            if (tail.isNotEmpty()) {
                                if (dataSink != null) {
                                    dataSink.write(tail)
                                    receivedDataLength += tail.size
                                    progress?.onProgress(receivedDataLength, declaredDataLength)
                                } else {
                                    buffer.write(tail)
                                }
                            }
                        }
                        // OperationResponse
                        Ptp.PacketType.OPERATION_RESPONSE -> break
                        // Cancel
                        Ptp.PacketType.CANCEL -> throw PtpException("相机取消了本次传输")
                        else -> throw PtpException("数据阶段收到意外包类型：${PtpIpCodec.describeType(header.type)}")
                    }
                }

                val response = PtpIpCodec.parseOperationResponse(responsePayload)
                // Without a sink, the received length is whatever was buffered.
                if (dataSink == null && buffer.size() > 0) dataBytes = buffer.toByteArray()
                if (dataSink == null) receivedDataLength = dataBytes.size.toLong()
                // The check runs only if StartData arrived (declared length is not -1). For
                // example, 1000 bytes declared and 900 received throws, even though the response
                // was already read.
                if (declaredDataLength >= 0 && receivedDataLength != declaredDataLength) {
                    throw PtpException("数据不完整：相机声明 $declaredDataLength 字节，实际收到 $receivedDataLength 字节")
                }

                PtpTransactionResult(
                    PtpCodec.Response(
                        response.code,
                        response.transactionId,
                        response.parameters,
                    ),
                    dataBytes,
                )
            } finally {
                if (overrideTimeoutMs != null) {
                    runCatching { currentSocket?.soTimeout = previousTimeout }
                }
            }
        }
    }

    /**
     * PtpException is rethrown first, so it never marks the connection dead; any other
     * IOException, including EOF or a socket error, does.
     */
    private fun <T> markDeadOnFailure(block: () -> T): T {
        return try {
            block()
        } catch (e: PtpException) {
            // PtpException 不表示连接已断开，不标记为失效。
            throw e
        } catch (e: EOFException) {
            markDead(e)
            throw e
        } catch (e: SocketException) {
            markDead(e)
            throw e
        } catch (e: IOException) {
            markDead(e)
            throw e
        }
    }

    /**
     * getAndSet ensures only the first failure records deadReason. Both sockets are closed, which
     * also ends the event loop's blocking read.
     */
    private fun markDead(cause: Throwable) {
        if (connected.getAndSet(false)) {
            deadReason = cause.message ?: cause.javaClass.simpleName
            log?.invoke("PTP/IP 连接断开：$deadReason")
        }
        try { eventSocket?.close() } catch (_: IOException) {}
        try { commandSocket?.close() } catch (_: IOException) {}
    }

    /**
     * Unlike markDead(), this drops the stream references and shuts the serial queue down.
     */
    override fun close() {
        connected.set(false)
        try { eventSocket?.close() } catch (_: IOException) {}
        try { commandSocket?.close() } catch (_: IOException) {}
        eventSocket = null
        commandSocket = null
        input = null
        output = null
        queue.shutdown()
    }

    /**
     * 优先使用本实例固定的 GUID，其次是进程级 GUID；都没有时随机生成 16 字节。
     */
    private fun generateGuid(): ByteArray {
        // Callers get copies, so modifying the returned array cannot change the pinned GUID.
        stableGuid?.let { return it.copyOf() }
        val shared = processGuid
        if (shared != null) return shared.copyOf()
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes
    }

    /** 当前固定的 GUID（本实例或进程级）的副本；都没有时为 null。 */
    fun currentGuid(): ByteArray? = stableGuid?.copyOf() ?: processGuid?.copyOf()

    /** 握手阶段套接字被关闭——多半是另一个客户端占着、或 Wi-Fi 没就绪。 */
    class HandshakeClosedException(message: String, cause: Throwable) : IOException(message, cause)

    /** 握手阶段读取超时——相机端口通了，但没回应这次请求。 */
    class HandshakeTimeoutException(message: String, cause: Throwable) : IOException(message, cause)

    /** 相机明确发出了 InitFail（通常 = 另一个会话仍然存活）。 */
    class InitFailedException(message: String, val errorCode: Int) :
        IOException("$message（InitFail 错误码 $errorCode）")

    companion object {
        private const val BUFFER_SIZE: Int = 64 * 1024
        private const val SOCKET_BUFFER_BYTES: Int = 4 * 1024 * 1024
        private const val DATA_CHUNK_SIZE: Int = 256 * 1024
        private const val EVENT_READ_TIMEOUT_MS: Int = 60_000
        private const val DIRECT_READ_LIMIT_BYTES: Int = 1 * 1024 * 1024
        const val DEFAULT_NIKON_HOST: String = "192.168.1.1"
        // Updated from each command socket opened by any instance; lastSocketBufferBytes exposes
        // the latest value read-only.
        private var socketBufferBytes: Int = 0
        @Volatile var lastSocketBufferBytes: Int = 0
            private set
        /** 进程内所有 transport 共用的 GUID，由 [setProcessGuid] 设置。 */
        @Volatile
        private var processGuid: ByteArray? = null

        /** 设置进程内所有 transport 共用的 16 字节 GUID。 */
        fun setProcessGuid(guid: ByteArray) {
            require(guid.size == 16) { "GUID 必须为 16 字节，收到 ${guid.size}" }
            processGuid = guid.copyOf()
        }

        fun processGuidOrNull(): ByteArray? = processGuid?.copyOf()

        /** 启用 `tryFormatVariants` 时尝试请求格式的顺序。 */
        val FORMAT_ORDER: List<PtpIpCodec.InitRequestFormat> = listOf(
            PtpIpCodec.InitRequestFormat.FULL_SPEC,
            PtpIpCodec.InitRequestFormat.GUID_NAME_VERSION,
            PtpIpCodec.InitRequestFormat.SPEC_NO_VERSION,
            PtpIpCodec.InitRequestFormat.GUID_NAME,
            PtpIpCodec.InitRequestFormat.LENGTH_PREFIXED_NAME,
        )

        // 进程内共享的、已握手成功的格式下标；-1 表示尚无记录。
        private val cachedFormat = AtomicInteger(-1)

        /** 之前某实例握手成功的格式下标（无记录则返回 0）。 */
        internal fun cachedFormatIndex(): Int = cachedFormat.get().takeIf { it >= 0 } ?: 0

        internal fun rememberFormat(index: Int) {
            // compareAndSet from -1 means only the first successful format is stored; later
            // successes with other indices are ignored until resetCachedFormat() is called.
            if (index in FORMAT_ORDER.indices) cachedFormat.compareAndSet(-1, index)
        }

        /** 清除已记住的格式下标。 */
        internal fun resetCachedFormat() {
            cachedFormat.set(-1)
        }
    }
}

/** 判定该 PTP 操作是否应优先发送。 */
fun shouldPrioritizePtpOperation(
    operationCode: Int,
    userDownloadActive: Boolean,
    thumbnailPriorityActive: Boolean,
): Boolean =
    operationCode == Ptp.Operation.DEVICE_READY || operationCode == Ptp.Operation.NIKON_GET_DEVICE_PROP_VALUE_EX ||
        operationCode == Ptp.Operation.NIKON_SET_DEVICE_PROP_VALUE_EX || operationCode == Ptp.Operation.NIKON_DELETE_DEVICE_PROPERTY_EX ||
        operationCode == Ptp.Operation.NIKON_CHANGE_AF_AREA || operationCode == Ptp.Operation.NIKON_AF_DRIVE ||
        operationCode == 0x9424 || operationCode == Ptp.Operation.DELETE_OBJECT ||
        (userDownloadActive &&
            (operationCode == Ptp.Operation.NIKON_GET_OBJECT_ATTR || operationCode == Ptp.Operation.NIKON_GET_OBJECT_DATA ||
                operationCode == Ptp.Operation.GET_OBJECT || operationCode == Ptp.Operation.GET_OBJECT_INFO)) ||
        (thumbnailPriorityActive &&
            (operationCode == Ptp.Operation.NIKON_GET_OBJECT_ATTR || operationCode == Ptp.Operation.NIKON_GET_OBJECT_DATA ||
                operationCode == Ptp.Operation.GET_OBJECT_INFO || operationCode == Ptp.Operation.GET_THUMB))
