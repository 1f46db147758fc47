/*
 * Camera stand-in (test helper, not part of the app): a PTP/IP responder on 127.0.0.1 that plays a
 * Nikon Z body for the app's PTP/IP transport. It listens on the given port (by default an
 * ephemeral one), serves one client at a time (a second command connection gets InitFail) plus its
 * event channel, and answers the
 * operations from its own state: device info, one storage, a DCIM/100NIKON tree with small real
 * JPEGs (EXIF exposure data and thumbnails; two of them shot in the same second), a NEF-named file
 * ending in its JPEG preview and a short MOV (its mvhd says 5 s), made at start with capture dates
 * a minute to ten days back, objects deleted with 0x100B, a pairing code and the hosts (GUIDs) that
 * confirmed it, and nine custom Picture Control slots C-1…C-9 read, written and cleared with
 * 0x90CC / 0x90CD / 0x90CE. Live view serves JPEG frames it draws (a bar that moves from frame to
 * frame) behind a vendor header; focus moves the AF point and drives AF; the exposure, lens and
 * mode device properties are read and written from its own table; capture (or takePhoto, from a
 * test) adds a new JPEG and sends ObjectAdded. Frames and data sets are built with the app's own camera-side codec
 * (PtpIpCodec, PtpDataParser.build*).
 */
package com.soldelor.stubs.camera

import com.soldelor.ptp.LittleEndianWriter
import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpDataParser
import com.soldelor.ptp.PtpIpCodec
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class CameraStandIn(val model: String = "Z 6_2", val pairingCode: String = "482913", port: Int = 0) : Closeable {

    class Obj(
        val parent: Int, val format: Int, val name: String, val bytes: ByteArray = ByteArray(0), val thumb: ByteArray = ByteArray(0),
        val date: String = dateAgo(0),
    )

    val host = "127.0.0.1"
    private val server = ServerSocket(port, 4, InetAddress.getByName(host))
    val port: Int get() = server.localPort

    val storageId = 0x00010001
    val objects = ConcurrentHashMap<Int, Obj>()
    val pairedHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Picture Control 槽 C-1…C-9 的记录；空槽为空数组。 */
    val pictureControlSlots = Array(9) { ByteArray(0) }
    /** A record that reads send one byte short of what they announce, so the app's read of a slot holding it fails. */
    @Volatile var unreadable: ByteArray? = null
    private var nextHandle = 1

    /** 设备属性：编码 → (数据类型, 当前值)。 */
    val deviceProps = ConcurrentHashMap(mapOf(
        0xD100 to (Ptp.DataType.UINT32 to ((1L shl 16) or 250L)), // 快门 1/250
        0x5007 to (Ptp.DataType.UINT16 to 560L), // f/5.6
        0x500F to (Ptp.DataType.UINT16 to 400L), // ISO 400
        0x5008 to (Ptp.DataType.UINT32 to 5000L), // 焦距 50mm
        0x500A to (Ptp.DataType.UINT16 to 0x8010L), // 对焦模式 AF-S
        0xD0E0 to (Ptp.DataType.UINT16 to 0x0001L), // 镜头 ID：NIKKOR Z 24-70mm f/4 S
        0xD1AC to (Ptp.DataType.UINT8 to 0L), 0xD1F0 to (Ptp.DataType.UINT8 to 0L),
    ))
    /** False: object info gives no size (0xFFFFFFFF, as for a file past 4 GB) and the vendor size query is refused. */
    @Volatile var sizesKnown = true
    @Volatile var liveViewOn = false
    @Volatile var liveViewFrames = 0
    /** 最近一次 0x9205 移到的 AF 点（传感器坐标），与对焦驱动次数。 */
    @Volatile var afPoint: Pair<Int, Int>? = null
    @Volatile var afDrives = 0

    @Volatile private var client: Socket? = null
    @Volatile private var clientGuid = ""
    @Volatile private var events: OutputStream? = null
    @Volatile private var sessionOpen = false
    /** Every open connection (command and event channels), for [dropConnections]. */
    private val links: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    init {
        val dcim = add(Obj(0, Ptp.ObjectFormat.ASSOCIATION, "DCIM"))
        val folder = add(Obj(dcim, Ptp.ObjectFormat.ASSOCIATION, "100NIKON"))
        shoot(folder, dateAgo(120))
        repeat(2) { shoot(folder, dateAgo(60)) }
        val preview = withExif(jpeg(64, 48, 9), jpeg(16, 12, 9))
        add(Obj(folder, Ptp.ObjectFormat.NIKON_NEF, "DSC_0004.NEF", "II*\u0000".toByteArray() + ByteArray(4000) + preview, jpeg(16, 12, 9), dateAgo(3 * DAY)))
        add(Obj(folder, Ptp.ObjectFormat.UNDEFINED, "DSC_0005.MOV", mov(20_000), date = dateAgo(10 * DAY)))
        thread(isDaemon = true, name = "camera-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                links += socket
                thread(isDaemon = true) { runCatching { serve(socket) }; runCatching { socket.close() }; links -= socket }
            }
        }
    }

    private fun add(obj: Obj): Int = synchronized(objects) { nextHandle++.also { objects[it] = obj } }

    /** 拍一张：生成一张小 JPEG（EXIF 里带方向 6、曝光参数与缩略图）与缩略图（也带方向 6），放进 [folder]。 */
    private fun shoot(folder: Int, date: String = dateAgo(0)): Int {
        val n = objects.values.count { it.format != Ptp.ObjectFormat.ASSOCIATION } + 1
        val thumb = withExif(jpeg(16, 12, n), ByteArray(0))
        return add(Obj(folder, Ptp.ObjectFormat.EXIF_JPEG, "DSC_%04d.JPG".format(n), withExif(jpeg(64, 48, n), thumb), thumb, date))
    }

    /** 按下快门拍 [frames] 张（同一秒，多张即连拍）：每张一个新 JPEG 对象，再各发一条 ObjectAdded；返回新句柄。 */
    fun takePhoto(frames: Int = 1): List<Int> {
        val date = dateAgo(0)
        return List(frames) { shoot(objects.filterValues { it.name == "100NIKON" }.keys.first(), date) }.onEach { sendEvent(OBJECT_ADDED, 0, it) }
    }

    /**
     * 在 SOI 后插入 APP1 "Exif"：IFD0 方向 = 6（转 90°）与 Exif 子 IFD（1/250 s、F2.8、ISO 400），
     * IFD1 指向 [thumb]。
     */
    private fun withExif(image: ByteArray, thumb: ByteArray): ByteArray {
        val tiff = LittleEndianWriter(160 + thumb.size).apply {
            writeBytes("II".toByteArray()); writeU16(42); writeU32(8)
            writeU16(2); writeU16(0x0112); writeU16(3); writeU32(1); writeU16(6); writeU16(0)
            writeU16(0x8769); writeU16(4); writeU32(1); writeU32(38); writeU32(96)
            writeU16(3); writeU16(0x829A); writeU16(5); writeU32(1); writeU32(80)
            writeU16(0x829D); writeU16(5); writeU32(1); writeU32(88)
            writeU16(0x8827); writeU16(3); writeU32(1); writeU16(400); writeU16(0); writeU32(0)
            writeU32(1); writeU32(250); writeU32(28); writeU32(10)
            writeU16(2); writeU16(0x0201); writeU16(4); writeU32(1); writeU32(126)
            writeU16(0x0202); writeU16(4); writeU32(1); writeU32(thumb.size); writeU32(0)
            writeBytes(thumb)
        }.toByteArray()
        val length = 2 + 6 + tiff.size
        val app1 = byteArrayOf(-1, 0xE1.toByte(), (length shr 8).toByte(), length.toByte()) + "Exif\u0000\u0000".toByteArray() + tiff
        return image.copyOfRange(0, 2) + app1 + image.copyOfRange(2, image.size)
    }

    /** 一段短 MOV：ftyp、moov 里的 mvhd（时间单位 600，时长 3000 = 5 秒），其余是 mdat。 */
    private fun mov(size: Int): ByteArray {
        val w = LittleEndianWriter(size)
        fun box(type: String, length: Int) { w.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(length).array() + type.toByteArray()) }
        box("ftyp", 20); w.writeBytes("qt  ".toByteArray() + ByteArray(4) + "qt  ".toByteArray())
        box("moov", 8 + 108); box("mvhd", 108)
        w.writeBytes(ByteArray(12) + java.nio.ByteBuffer.allocate(8).putInt(600).putInt(3000).array() + ByteArray(80))
        box("mdat", size - 136); w.writeBytes(ByteArray(size - 144) { (it * 31).toByte() })
        return w.toByteArray()
    }

    private fun jpeg(w: Int, h: Int, seed: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(40 * seed % 256, 120, 200); fillRect(0, 0, w, h); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val (header, body) = PtpIpCodec.readPacket(input)
        when (header.type) {
            Ptp.PacketType.INIT_COMMAND_REQUEST -> {
                synchronized(this) {
                    if (client != null) return PtpIpCodec.writeFully(out, PtpIpCodec.initFail(1))
                    client = socket
                }
                clientGuid = PtpIpCodec.parseInitCommandRequest(body).first.joinToString("") { "%02x".format(it) }
                PtpIpCodec.writeFully(out, PtpIpCodec.initCommandAck(1, ByteArray(16) { 7 }, model))
                try {
                    commandLoop(input, out)
                } finally {
                    client = null
                    sessionOpen = false
                    events = null
                }
            }
            Ptp.PacketType.INIT_EVENT_REQUEST -> {
                PtpIpCodec.writeFully(out, PtpIpCodec.initEventAck())
                events = out
                // Held open until the client goes away.
                while (input.read() >= 0) Unit
            }
        }
    }

    private fun commandLoop(input: BufferedInputStream, out: OutputStream) {
        while (true) {
            val (header, body) = runCatching { PtpIpCodec.readPacket(input) }.getOrNull() ?: return
            if (header.type != Ptp.PacketType.OPERATION_REQUEST) continue
            val req = PtpIpCodec.parseOperationRequest(body)
            // Host data (StartData, Data*, EndData) is gathered for the operations that take it.
            val hostData = ByteArrayOutputStream()
            while (req.dataOut) {
                val (h, b) = PtpIpCodec.readPacket(input)
                if (h.type == Ptp.PacketType.DATA || h.type == Ptp.PacketType.END_DATA) hostData.write(PtpIpCodec.parseData(b).second)
                if (h.type == Ptp.PacketType.END_DATA) break
            }
            val (code, data) = answer(req.operationCode, req.parameters, hostData.toByteArray(), req.transactionId)
            val tx = req.transactionId
            if (data != null) {
                PtpIpCodec.writeFully(out, PtpIpCodec.startData(tx, data.size.toLong() + if (data.contentEquals(unreadable)) 1 else 0))
                for (at in data.indices step CHUNK) PtpIpCodec.writeFully(out, PtpIpCodec.data(tx, data.copyOfRange(at, minOf(data.size, at + CHUNK))))
                PtpIpCodec.writeFully(out, PtpIpCodec.endData(tx))
            }
            PtpIpCodec.writeFully(out, PtpIpCodec.operationResponse(code, tx))
        }
    }

    private val ok = Ptp.Response.OK

    /** One operation, from PTP/IP or USB (UsbCamera.kt): its response code and the data to send, if any. */
    internal fun answer(op: Int, p: List<Int>, hostData: ByteArray, tx: Int): Pair<Int, ByteArray?> {
        fun param(i: Int) = p.getOrElse(i) { 0 }
        if (op == Ptp.Operation.GET_DEVICE_INFO) {
            return ok to PtpDataParser.buildDeviceInfo(model = model, operations = SUPPORTED)
        }
        if (op == Ptp.Operation.OPEN_SESSION) return (if (sessionOpen) 0x201E else ok).also { sessionOpen = true } to null
        if (!sessionOpen) return Ptp.Response.SESSION_NOT_OPEN to null
        val obj = objects[param(0)]
        val slot = param(0) - Ptp.Operation.NIKON_PICTURE_CONTROL_FIRST_PROPERTY
        if (op in PICTURE_CONTROL_OPS && slot !in pictureControlSlots.indices) return Ptp.Response.INVALID_PARAMETER to null
        return when (op) {
            Ptp.Operation.CLOSE_SESSION -> { sessionOpen = false; ok to null }
            Ptp.Operation.GET_STORAGE_IDS -> ok to PtpDataParser.buildU32Array(listOf(storageId))
            Ptp.Operation.GET_STORAGE_INFO -> ok to PtpDataParser.buildStorageInfo(volumeLabel = "NIKON $model")
            Ptp.Operation.GET_OBJECT_HANDLES -> {
                // Parent 0xFFFFFFFF lists the root, 0 every object.
                val parent = param(2)
                val handles = objects.filter { parent == 0 || it.value.parent == (if (parent == -1) 0 else parent) }.keys.sorted()
                (if (param(0) == storageId || param(0) == -1) ok else Ptp.Response.INVALID_STORAGE_ID) to PtpDataParser.buildU32Array(handles)
            }
            Ptp.Operation.GET_OBJECT_INFO -> if (obj == null) Ptp.Response.INVALID_OBJECT_HANDLE to null else ok to
                PtpDataParser.buildObjectInfo(
                    storageId = storageId, objectFormat = obj.format, objectCompressedSize = if (sizesKnown) obj.bytes.size else -1, filename = obj.name, captureDate = obj.date,
                    thumbCompressedSize = obj.thumb.size, imageWidth = 64, imageHeight = 48,
                    associationType = if (obj.format == Ptp.ObjectFormat.ASSOCIATION) 1 else 0, parentObject = obj.parent,
                )
            Ptp.Operation.GET_OBJECT -> if (obj == null) Ptp.Response.INVALID_OBJECT_HANDLE to null else ok to obj.bytes
            Ptp.Operation.GET_THUMB -> if (obj == null) Ptp.Response.INVALID_OBJECT_HANDLE to null else ok to obj.thumb
            Ptp.Operation.DELETE_OBJECT -> (if (objects.remove(param(0)) == null) Ptp.Response.INVALID_OBJECT_HANDLE else ok) to null
            Ptp.Operation.NIKON_GET_OBJECT_ATTR -> if (obj == null || !sizesKnown) Ptp.Response.INVALID_OBJECT_HANDLE to null else
                ok to LittleEndianWriter(8).apply { writeU64(obj.bytes.size.toLong()) }.toByteArray()
            Ptp.Operation.NIKON_GET_OBJECT_DATA -> if (obj == null) Ptp.Response.INVALID_OBJECT_HANDLE to null else {
                val from = ((param(2).toLong() shl 32) or (param(1).toLong() and 0xFFFFFFFFL)).coerceAtMost(obj.bytes.size.toLong()).toInt()
                ok to obj.bytes.copyOfRange(from, minOf(obj.bytes.size.toLong(), from + (param(3).toLong() and 0xFFFFFFFFL)).toInt())
            }
            Ptp.Operation.DEVICE_READY -> ok to null
            Ptp.Operation.GET_PAIRING_CODE -> ok to pairingCode.toByteArray(Charsets.US_ASCII)
            Ptp.Operation.CONFIRM_PAIRING ->
                if (param(0) == ok || param(0) == pairingCode.toInt()) { pairedHosts += clientGuid; ok to null }
                else Ptp.Response.ACCESS_DENIED to null
            Ptp.Operation.NIKON_CAPTURE -> {
                val handle = shoot(objects.filterValues { it.name == "100NIKON" }.keys.first())
                sendEvent(OBJECT_ADDED, tx, handle)
                ok to null
            }
            Ptp.Operation.SET_CONTROL_MODE -> ok to null
            Ptp.Operation.NIKON_START_LIVE_VIEW -> { liveViewOn = true; ok to null }
            Ptp.Operation.NIKON_END_LIVE_VIEW -> { liveViewOn = false; ok to null }
            Ptp.Operation.NIKON_GET_LIVE_VIEW_IMAGE_EX ->
                if (liveViewOn) ok to ByteArray(LIVE_VIEW_HEADER) + liveViewFrame(++liveViewFrames) else Ptp.Response.NIKON_LIVE_VIEW_UNAVAILABLE to null
            Ptp.Operation.NIKON_CHANGE_AF_AREA -> { afPoint = param(0) to param(1); ok to null }
            Ptp.Operation.NIKON_AF_DRIVE -> { afDrives++; ok to null }
            Ptp.Operation.GET_DEVICE_PROP_DESC, Ptp.Operation.GET_DEVICE_PROP_VALUE, Ptp.Operation.SET_DEVICE_PROP_VALUE ->
                deviceProp(op, param(0), hostData)
            Ptp.Operation.NIKON_GET_DEVICE_PROP_VALUE_EX -> ok to pictureControlSlots[slot]
            Ptp.Operation.NIKON_SET_DEVICE_PROP_VALUE_EX -> { pictureControlSlots[slot] = hostData; ok to null }
            Ptp.Operation.NIKON_DELETE_DEVICE_PROPERTY_EX -> { pictureControlSlots[slot] = ByteArray(0); ok to null }
            else -> Ptp.Response.OPERATION_NOT_SUPPORTED to null
        }
    }

    /** 320×213 的取景帧：底色不变，一条竖条随帧号右移。 */
    private fun liveViewFrame(n: Int): ByteArray {
        val img = BufferedImage(320, 213, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(30, 60, 90); fillRect(0, 0, 320, 213); color = Color.WHITE; fillRect(n * 8 % 320, 0, 8, 213); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    /** GetDevicePropDesc（无取值表）/ GetDevicePropValue / SetDevicePropValue，按属性表的类型读写小端值。 */
    private fun deviceProp(op: Int, code: Int, hostData: ByteArray): Pair<Int, ByteArray?> {
        val (type, value) = deviceProps[code] ?: return Ptp.Response.DEVICE_PROP_NOT_SUPPORTED to null
        val size = when (type) { Ptp.DataType.UINT8 -> 1; Ptp.DataType.UINT16 -> 2; else -> 4 }
        fun bytes(v: Long) = ByteArray(size) { (v ushr (8 * it)).toByte() }
        return when (op) {
            Ptp.Operation.GET_DEVICE_PROP_VALUE -> ok to bytes(value)
            Ptp.Operation.SET_DEVICE_PROP_VALUE -> {
                if (hostData.size < size) return Ptp.Response.INVALID_PARAMETER to null
                deviceProps[code] = type to (0 until size).fold(0L) { acc, i -> acc or ((hostData[i].toLong() and 0xFF) shl (8 * i)) }
                ok to null
            }
            else -> ok to LittleEndianWriter(16).apply { writeU16(code); writeU16(type); writeU8(1) }.toByteArray() + bytes(value) + bytes(value) + byteArrayOf(0)
        }
    }

    /** 事件通道上发一条 Event 包：u16 事件码、u32 事务号、u32 参数。 */
    private fun sendEvent(code: Int, tx: Int, param: Int) {
        val out = events ?: return
        val frame = LittleEndianWriter(18).apply { writeU32(18); writeU32(8); writeU16(code); writeU32(tx); writeU32(param) }.toByteArray()
        runCatching { PtpIpCodec.writeFully(out, frame) }
    }

    /** Closes every connection to the app, as when the camera's Wi-Fi link breaks; it keeps accepting new ones. */
    fun dropConnections() = links.forEach { runCatching { it.close() } }

    override fun close() {
        runCatching { server.close() }
        runCatching { client?.close() }
    }

    companion object {
        private const val DAY = 86_400L
        private const val OBJECT_ADDED = 0x4002

        /** [seconds] 秒前的拍摄时间（PTP 日期格式）。 */
        fun dateAgo(seconds: Long): String =
            java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss", java.util.Locale.US).format(System.currentTimeMillis() - seconds * 1000)
        private const val CHUNK = 64 * 1024
        private const val LIVE_VIEW_HEADER = 384
        private val PICTURE_CONTROL_OPS = setOf(
            Ptp.Operation.NIKON_GET_DEVICE_PROP_VALUE_EX, Ptp.Operation.NIKON_SET_DEVICE_PROP_VALUE_EX, Ptp.Operation.NIKON_DELETE_DEVICE_PROPERTY_EX,
        )
        private val SUPPORTED = listOf(
            0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B,
            0x1014, 0x1015, 0x1016, 0x90C1, 0x90C2, 0x90C8, 0x90CC, 0x90CD, 0x90CE, 0x9201, 0x9202, 0x9205, 0x9207, 0x9421,
            0x9428, 0x9431, 0x935A, 0x952B,
        )
    }
}
