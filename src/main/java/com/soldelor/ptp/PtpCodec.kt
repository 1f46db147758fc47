/*
 * PTP containers as they travel over USB bulk endpoints: a 12-byte little-endian header (u32
 * length including the header, u16 type 1 command / 2 data / 3 response / 4 event, u16 code, u32
 * transaction id) followed by the payload, which for commands and responses is up to five u32
 * parameters. Command and Response are also the transport-neutral types of PtpTransport.
 */
package com.soldelor.ptp

object PtpCodec {
    private const val HEADER_SIZE = 12
    private const val TYPE_COMMAND = 1
    private const val TYPE_DATA = 2

    data class Command(val operationCode: Int, val transactionId: Int, val parameters: List<Int> = emptyList())

    data class Response(val responseCode: Int, val transactionId: Int, val parameters: List<Int> = emptyList()) {
        val isOk: Boolean get() = responseCode == Ptp.Response.OK
    }

    class Container(val type: Int, val code: Int, val transactionId: Int, val parameters: List<Int>, val payload: ByteArray)

    fun encodeCommand(command: Command): ByteArray {
        val params = LittleEndianWriter(20).apply { command.parameters.forEach { writeU32(it) } }.toByteArray()
        return encode(TYPE_COMMAND, command.operationCode, command.transactionId, params)
    }

    fun encodeData(operationCode: Int, transactionId: Int, data: ByteArray): ByteArray =
        encode(TYPE_DATA, operationCode, transactionId, data)

    private fun encode(type: Int, code: Int, transactionId: Int, payload: ByteArray): ByteArray =
        LittleEndianWriter(HEADER_SIZE + payload.size).apply {
            writeU32(HEADER_SIZE + payload.size); writeU16(type); writeU16(code); writeU32(transactionId); writeBytes(payload)
        }.toByteArray()

    /** 容器头里声明的总长度（前 4 字节，小端）。 */
    fun peekLength(buffer: ByteArray): Int = LittleEndianReader(buffer).readU32()

    /** 解码一个完整容器；数据容器的负载不当作参数解析。 */
    fun decode(bytes: ByteArray): Container {
        val r = LittleEndianReader(bytes)
        val length = r.readU32()
        require(length in HEADER_SIZE..bytes.size) { "PTP 容器长度非法：$length（实有 ${bytes.size} 字节）" }
        val type = r.readU16()
        val code = r.readU16()
        val transactionId = r.readU32()
        val payload = r.readBytes(length - HEADER_SIZE)
        val params = if (type == TYPE_DATA) emptyList() else LittleEndianReader(payload).let { p -> List(p.remaining() / 4) { p.readU32() } }
        return Container(type, code, transactionId, params, payload)
    }
}
