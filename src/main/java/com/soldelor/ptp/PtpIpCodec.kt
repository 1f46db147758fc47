/*
 * Builds and parses PTP/IP frames. Each builder writes a body with a writer, and wrap prepends an
 * 8-byte header holding the total length and the packet type. On receipt, readPacket reads the
 * header through readHeader, checks the declared body size, then uses readFully to pull exactly
 * that many bytes. The parse methods then decode a body by reading fields in the order the
 * builders write them. The object keeps no state between calls.
 */
package com.soldelor.ptp

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * PTP/IP 帧编解码（纯函数，不依赖 Android）。
 *
 * 包头（8 字节）：
 * - length（4 字节，含这 8 字节包头）
 * - packetType（4 字节）
 * - body（length - 8 字节）
 *
 * 字节序说明：负载内的多字节整数默认小端；InitCommandRequest 可按 bigEndianPayload 改为大端，
 * 此时包头也按大端写。包头是否大端由 [bigEndianHeader] 控制。
 */
object PtpIpCodec {

    /** PTP/IP 协议版本：主 1 << 16 = 0x00010000。 */
    const val PROTOCOL_VERSION: Int = 0x00010000

    /** PTP/IP 默认端口。 */
    const val DEFAULT_PORT: Int = 15740

    /**
     * The length field counts these 8 bytes, so a body is always length minus 8, and an empty-body
     * frame such as InitEventAck has a length of exactly 8.
     */
    private const val HEADER_SIZE = 8

    /** 声明的帧体长度上限（16 MiB），超过即视为包头异常。 */
    private const val MAX_PACKET_BODY = 16 * 1024 * 1024

    /**
     * InitCommandRequest 的 5 种字节格式。
     */
    enum class InitRequestFormat(val label: String) {
        /** 规范完整：连接号 + GUID + 设备名 + 规范版本。 */
        FULL_SPEC("完整规范形式（含连接号+版本）"),
        /** 规范去掉版本：连接号 + GUID + 设备名。 */
        SPEC_NO_VERSION("规范形式去掉版本"),
        /** GUID 开头 + 名称 + 版本（无连接号）。 */
        GUID_NAME_VERSION("GUID+名称+版本"),
        /** GUID 开头 + 名称（最简，无连接号无版本）。 */
        GUID_NAME("GUID+名称"),
        /**
         * 连接号 + GUID + 长度前缀名称 + 版本。
         * 名称先写 u16 长度（2×字数），再逐个写 UTF-16 字符（u16）。
         */
        LENGTH_PREFIXED_NAME("连接号+GUID+长度前缀名称+版本"),
    }

    // region 构造

    /** InitCommandRequest（type=1）。默认 connectionNumber=1、负载小端。 */
    fun initCommandRequest(
        guid: ByteArray,
        friendlyName: String,
        format: InitRequestFormat = InitRequestFormat.GUID_NAME_VERSION,
        connectionNumber: Int = 1,
        bigEndianPayload: Boolean = false,
    ): ByteArray {
        // This check runs before any write, so a wrong-sized GUID never produces a frame whose
        // later fields are shifted.
        require(guid.size == 16) { "GUID 必须为 16 字节，收到 ${guid.size}" }
        // This flag sets the byte order of every payload field. The same flag goes to wrap, so the
        // header uses the same order.
        val w = EndianWriter(bigEndian = bigEndianPayload)
        when (format) {
            InitRequestFormat.FULL_SPEC -> {
                w.writeU32(connectionNumber); w.writeBytes(guid); w.writeString(friendlyName); w.writeU32(PROTOCOL_VERSION)
            }
            InitRequestFormat.SPEC_NO_VERSION -> {
                w.writeU32(connectionNumber); w.writeBytes(guid); w.writeString(friendlyName)
            }
            InitRequestFormat.GUID_NAME_VERSION -> {
                w.writeBytes(guid); w.writeString(friendlyName); w.writeU32(PROTOCOL_VERSION)
            }
            InitRequestFormat.GUID_NAME -> {
                w.writeBytes(guid); w.writeString(friendlyName)
            }
            InitRequestFormat.LENGTH_PREFIXED_NAME -> {
                w.writeU32(connectionNumber); w.writeBytes(guid)
                // The name is written as a u16 byte count followed by one u16 per UTF-16 unit,
                // with no terminator. For example, "Cam" gives 6 and then three units, 8 bytes in
                // all.
                w.writeU16(friendlyName.length * 2); friendlyName.forEach { w.writeU16(it.code) }
                w.writeU32(PROTOCOL_VERSION)
            }
        }
        // When bigEndianPayload is true the header is written big-endian, while readHeader always
        // decodes headers as little-endian.
        return wrap(Ptp.PacketType.INIT_COMMAND_REQUEST, w.toByteArray(), bigEndianPayload)
    }

    /** InitCommandAck（type=2）。 */
    fun initCommandAck(connectionNumber: Int, guid: ByteArray, cameraName: String): ByteArray {
        require(guid.size == 16) { "GUID 必须为 16 字节，收到 ${guid.size}" }
        // The capacity is only a size hint. This payload is always little-endian and always ends
        // with the protocol version.
        val w = LittleEndianWriter(64)
        w.writeU32(connectionNumber)
        w.writeBytes(guid)
        w.writeString(cameraName)
        w.writeU32(PROTOCOL_VERSION)
        return wrap(Ptp.PacketType.INIT_COMMAND_ACK, w.toByteArray())
    }

    /** InitFail（type=5），携带 4 字节错误码。 */
    fun initFail(errorCode: Int): ByteArray =
        wrap(Ptp.PacketType.INIT_FAIL, LittleEndianWriter(8).apply { writeU32(errorCode) }.toByteArray())

    /** InitEventRequest（type=3）：声明事件连接号。 */
    fun initEventRequest(connectionNumber: Int): ByteArray =
        wrap(Ptp.PacketType.INIT_EVENT_REQUEST, LittleEndianWriter(8).apply { writeU32(connectionNumber) }.toByteArray())

    /** InitEventAck（type=4）：空负载。 */
    fun initEventAck(): ByteArray = wrap(Ptp.PacketType.INIT_EVENT_ACK, ByteArray(0))

    /** OperationRequest（type=6）。数据阶段字段：dataOut 为真时写 2，否则写 1。 */
    fun operationRequest(
        operationCode: Int,
        transactionId: Int,
        parameters: List<Int> = emptyList(),
        dataOut: Boolean = false,
    ): ByteArray {
        // With at most five parameters, the body is at most 10 fixed bytes plus 20, so 30 bytes.
        require(parameters.size <= 5) { "PTP 命令最多 5 个参数，收到 ${parameters.size}" }
        val w = LittleEndianWriter(16 + parameters.size * 4)
        // parseOperationRequest maps only the value 2 back to dataOut = true.
        w.writeU32(if (dataOut) 0x00000002 else 0x00000001)
        w.writeU16(operationCode)
        w.writeU32(transactionId)
        // No count is written for the parameters, so the parser recovers them from whatever bytes
        // remain.
        parameters.forEach { w.writeU32(it) }
        return wrap(Ptp.PacketType.OPERATION_REQUEST, w.toByteArray())
    }

    /** OperationResponse（type=7）。 */
    fun operationResponse(responseCode: Int, transactionId: Int, parameters: List<Int> = emptyList()): ByteArray {
        // The body is a 2-byte code, a 4-byte id and 4 bytes per parameter, so two parameters give
        // 14 bytes. Unlike requests, there is no data-phase field and no parameter limit.
        val w = LittleEndianWriter(8 + parameters.size * 4)
        w.writeU16(responseCode)
        w.writeU32(transactionId)
        parameters.forEach { w.writeU32(it) }
        return wrap(Ptp.PacketType.OPERATION_RESPONSE, w.toByteArray())
    }

    /** StartData（type=9）：数据阶段开始，声明总长度。 */
    fun startData(transactionId: Int, totalLength: Long): ByteArray {
        val w = LittleEndianWriter(16)
        w.writeU32(transactionId)
        // The total length is 64-bit, and parseStartData reads it back as a Long.
        w.writeU64(totalLength)
        return wrap(Ptp.PacketType.START_DATA, w.toByteArray())
    }

    /** Data（type=10）：承载一块数据。 */
    fun data(transactionId: Int, chunk: ByteArray): ByteArray {
        // Chunk size is not bounded here. However, readPacket rejects bodies over 16 MiB, so a
        // chunk must leave room for the 4-byte id under that limit.
        val w = LittleEndianWriter(4 + chunk.size)
        w.writeU32(transactionId)
        w.writeBytes(chunk)
        return wrap(Ptp.PacketType.DATA, w.toByteArray())
    }

    /** EndData（type=12）：承载最后一块数据并结束数据阶段。 */
    fun endData(transactionId: Int, chunk: ByteArray = ByteArray(0)): ByteArray {
        // The layout matches Data and only the type differs. The default empty chunk gives a
        // 12-byte frame.
        val w = LittleEndianWriter(4 + chunk.size)
        w.writeU32(transactionId)
        w.writeBytes(chunk)
        return wrap(Ptp.PacketType.END_DATA, w.toByteArray())
    }

    /** 组装完整帧。 */
    private fun wrap(packetType: Long, body: ByteArray, bigEndianHeader: Boolean = false): ByteArray {
        // The length includes the header, so initEventAck gives 8 and initFail gives 12.
        val length = HEADER_SIZE + body.size
        val out = ByteArrayOutputStream(length)
        // Every caller passes a type from 1 to 12, so narrowing to Int leaves the value unchanged.
        val type = packetType.toInt()
        if (bigEndianHeader) {
            // 包头大端（网络字节序）
            out.write((length ushr 24) and 0xFF); out.write((length ushr 16) and 0xFF)
            out.write((length ushr 8) and 0xFF); out.write(length and 0xFF)
            out.write((type ushr 24) and 0xFF); out.write((type ushr 16) and 0xFF)
            out.write((type ushr 8) and 0xFF); out.write(type and 0xFF)
        } else {
            // 包头小端（规范默认）
            out.write(length and 0xFF); out.write((length ushr 8) and 0xFF)
            out.write((length ushr 16) and 0xFF); out.write((length ushr 24) and 0xFF)
            out.write(type and 0xFF); out.write((type ushr 8) and 0xFF)
            out.write((type ushr 16) and 0xFF); out.write((type ushr 24) and 0xFF)
        }
        out.write(body, 0, body.size)
        return out.toByteArray()
    }

    // endregion

    // region 读取

    data class Header(val length: Int, val type: Long) {
        /**
         * This is non-negative for any header returned by readHeader, because that method rejects
         * lengths below 8.
         */
        val bodyLength: Int get() = length - HEADER_SIZE
    }

    /**
     * 读取 8 字节包头（小端）。包长度小于包头长度时抛 IllegalArgumentException。
     */
    @Throws(IOException::class)
    fun readHeader(input: InputStream): Header {
        // This blocks until all 8 bytes arrive, or throws EOFException if the stream ends first.
        val h = readFully(input, HEADER_SIZE)
        // The bytes are assembled little-endian into a signed Int. A length with the top bit set
        // therefore comes out negative and fails the check below.
        val length = (h[0].toInt() and 0xFF) or ((h[1].toInt() and 0xFF) shl 8) or
            ((h[2].toInt() and 0xFF) shl 16) or ((h[3].toInt() and 0xFF) shl 24)
        // The type is built as a Long so that a set top bit stays positive. For example, bytes FF
        // FF FF FF give 4294967295.
        val type = (h[4].toLong() and 0xFF) or ((h[5].toLong() and 0xFF) shl 8) or
            ((h[6].toLong() and 0xFF) shl 16) or ((h[7].toLong() and 0xFF) shl 24)
        // When this check throws, the 8 header bytes have already been consumed.
        require(length >= HEADER_SIZE) { "PTP/IP 包长度非法：$length" }
        return Header(length, type)
    }

    /**
     * 读取一个完整包（包头 + 负载）。声明的负载超过上限时抛 PtpException，这条连接不再可用。
     */
    @Throws(IOException::class)
    fun readPacket(input: InputStream): Pair<Header, ByteArray> {
        val h = readHeader(input)
        // This check runs before allocation, so a corrupt length cannot trigger a huge buffer.
        // After the throw, the stream sits mid-frame with the body still unread.
        if (h.bodyLength > MAX_PACKET_BODY) {
            throw PtpException("PTP/IP 包头异常：声明载荷 ${h.bodyLength} 字节（上限 $MAX_PACKET_BODY），这条连接已作废")
        }
        return h to readFully(input, h.bodyLength)
    }

    // endregion

    // region 解析

    /** 解析 InitCommandAck（小端）：返回 (connectionNumber, cameraName)。 */
    fun parseInitCommandAck(body: ByteArray): Pair<Int, String> {
        // Fields are read in the order initCommandAck writes them, and the trailing protocol
        // version is left unread.
        val r = LittleEndianReader(body)
        val connectionNumber = r.readU32()
        r.readBytes(16) // 相机 GUID（忽略）
        return connectionNumber to r.readString()
    }

    /** 解析 InitFail 的错误码；负载不足 4 字节时返回 -1。 */
    fun parseInitFail(body: ByteArray): Int = if (body.size >= 4) LittleEndianReader(body).readU32() else -1

    /** 解析 InitCommandRequest：返回 (guid, friendlyName)。按小端读。 */
    fun parseInitCommandRequest(body: ByteArray): Pair<ByteArray, String> {
        // The body must start with the GUID and be little-endian, as GUID_NAME_VERSION and
        // GUID_NAME build it. Any trailing version is ignored.
        val r = LittleEndianReader(body)
        return r.readBytes(16) to r.readString()
    }

    /** 解析 OperationRequest。 */
    fun parseOperationRequest(body: ByteArray): OperationRequest {
        val r = LittleEndianReader(body)
        // Any value other than 2, including 1, yields dataOut = false.
        val dataPhase = r.readU32()
        val opcode = r.readU16()
        val tx = r.readU32()
        // The parameter count is inferred from the body size. A 30-byte body yields 5 parameters,
        // and 1 to 3 leftover bytes are ignored.
        val params = mutableListOf<Int>()
        // 按 4 字节可用数循环，绝不读越界
        while (r.remaining() >= 4) params.add(r.readU32())
        return OperationRequest(dataPhase == 2, opcode, tx, params)
    }

    /** 解析 OperationResponse。 */
    fun parseOperationResponse(body: ByteArray): OperationResponse {
        val r = LittleEndianReader(body)
        val code = r.readU16()
        val tx = r.readU32()
        val params = mutableListOf<Int>()
        // After the 6 fixed bytes, each whole 4-byte group is a parameter, so a 14-byte body
        // yields 2.
        while (r.remaining() >= 4) params.add(r.readU32())
        return OperationResponse(code, tx, params)
    }

    /** 解析 StartData：返回 (transactionId, totalDataLength)。 */
    fun parseStartData(body: ByteArray): Pair<Int, Long> {
        val r = LittleEndianReader(body)
        // Pair arguments evaluate left to right, so the id is read before the 64-bit length.
        return r.readU32() to r.readU64AsLong()
    }

    /** 解析 Data 包：返回 (transactionId, chunkBytes)。 */
    fun parseData(body: ByteArray): Pair<Int, ByteArray> {
        val r = LittleEndianReader(body)
        // Everything after the 4-byte id is the chunk, and an id-only body gives an empty chunk.
        // EndData bodies share this layout, so this method also parses them.
        return r.readU32() to r.readBytes(r.remaining())
    }

    // endregion

    // region 流读写

    /**
     * 从流精确读取 n 字节；流在读满前结束时抛 EOFException。
     */
    @Throws(IOException::class)
    fun readFully(input: InputStream, n: Int): ByteArray {
        // When n is 0, the loop never runs and an empty array is returned without touching the
        // stream.
        val buf = ByteArray(n)
        var got = 0
        while (got < n) {
            // read may return fewer bytes than requested, so the offset keeps advancing until n
            // bytes are collected.
            val r = input.read(buf, got, n - got)
            // The message reports progress at the point of failure, for example 3/8 for a header
            // cut short.
            if (r < 0) throw EOFException("连接在读取第 $got/$n 字节时被对端关闭")
            got += r
        }
        return buf
    }

    /**
     * The flush after each frame sends a buffered stream's bytes immediately instead of waiting
     * for more data.
     */
    @Throws(IOException::class)
    fun writeFully(output: OutputStream, bytes: ByteArray) {
        output.write(bytes)
        output.flush()
    }

    /** 根据包类型给出人类可读名（供日志）。 */
    fun describeType(type: Long): String = when (type) {
        // Types 1 to 12 are covered, including Event and Cancel, which have no builder here. Any
        // other value is printed as eight hex digits.
        Ptp.PacketType.INIT_COMMAND_REQUEST -> "InitCommandRequest"
        Ptp.PacketType.INIT_COMMAND_ACK -> "InitCommandAck"
        Ptp.PacketType.INIT_EVENT_REQUEST -> "InitEventRequest"
        Ptp.PacketType.INIT_EVENT_ACK -> "InitEventAck"
        Ptp.PacketType.INIT_FAIL -> "InitFail"
        Ptp.PacketType.OPERATION_REQUEST -> "OperationRequest"
        Ptp.PacketType.OPERATION_RESPONSE -> "OperationResponse"
        Ptp.PacketType.EVENT -> "Event"
        Ptp.PacketType.START_DATA -> "StartData"
        Ptp.PacketType.DATA -> "Data"
        Ptp.PacketType.CANCEL -> "Cancel"
        Ptp.PacketType.END_DATA -> "EndData"
        else -> "未知类型 0x%08X".format(type)
    }

    // endregion

    data class OperationRequest(
        val dataOut: Boolean,
        val operationCode: Int,
        val transactionId: Int,
        val parameters: List<Int>,
    )

    /**
     * Here parameters holds every whole 4-byte value that followed the fixed code and id fields.
     */
    data class OperationResponse(
        val code: Int,
        val transactionId: Int,
        val parameters: List<Int>,
    )
}
