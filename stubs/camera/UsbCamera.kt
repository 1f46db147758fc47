/*
 * USB side of the camera stand-in (test helper, not part of the app). UsbCamera.attach plugs a
 * device in through Robolectric's ShadowUsbManager (added with permission granted): a Nikon
 * vendor id and one Still Image (PTP) interface with bulk IN, bulk OUT and interrupt IN endpoints.
 * Robolectric's own UsbRequest shadow fills every queued buffer from one incoming pipe whatever the
 * endpoint's direction, and sends nothing outgoing, so the two shadows here (name them in
 * @Config(shadows = [UsbLink::class, UsbTransfer::class])) carry the app's UsbRequest traffic:
 * OUT requests go to ShadowUsbDeviceConnection's outgoing data, IN requests complete in
 * requestWait from its incoming data. Behind them the camera reads PTP-over-USB containers from
 * the outgoing data and answers each through CameraStandIn.answer, the same operation handling and
 * state that serve PTP/IP, writing the data and response containers as incoming data.
 * UsbCamera.detach pulls the cable: the device leaves the manager and every link to it fails.
 */
package com.soldelor.stubs.camera

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import com.soldelor.ptp.LittleEndianWriter
import com.soldelor.ptp.Ptp
import com.soldelor.ptp.PtpCodec
import com.soldelor.transfer.PtpUsbTransport
import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection

object UsbCamera {
    /** The camera behind the attached Nikon device; a link opened to it is served by this one. */
    @Volatile var camera: CameraStandIn? = null
    private var devices = 0
    /** The cable is pulled: links fail and none can be claimed until the next [attach]. */
    @Volatile internal var unplugged = false
    /** The bulk requests of a new link fail to initialize. */
    @Volatile internal var requestsFail = false

    /** Plugs in a USB device; with a [camera] it is that camera, else only a device of that name. */
    fun attach(
        context: Context,
        camera: CameraStandIn?,
        vendorId: Int = PtpUsbTransport.NIKON_VENDOR_ID,
        manufacturer: String = "Nikon",
        product: String = "NIKON DSC ${camera?.model}",
    ): UsbDevice {
        if (camera != null) this.camera = camera
        unplugged = false
        val ptp = UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0), UsbEndpoint(0x83, 3, 8, 9)))
        }
        val config = UsbConfiguration(1, "", 0xC0, 1).apply { setInterfaces(arrayOf(ptp)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(++devices), vendorId, 0x0442, 0, 0, 0, manufacturer, product, "1.00",
            arrayOf(config), "3000000", false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** Pulls the cable: every device leaves the USB manager and the links opened to them fail from now on. */
    fun detach(context: Context) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        manager.deviceList.values.forEach { shadowOf(manager).removeUsbDevice(it) }
        unplugged = true
    }
}

/** The connection: its claimed interface starts the camera's service loop. */
@Implements(UsbDeviceConnection::class)
class UsbLink : ShadowUsbDeviceConnection() {
    private val incoming = LinkedBlockingQueue<ByteArray>()
    private var rest = ByteArray(0)
    internal val completed = LinkedBlockingQueue<UsbRequest>()
    internal var reading: Pair<UsbRequest, ByteBuffer>? = null
    @Volatile internal var claimed = false

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        if (UsbCamera.unplugged || !super.claimInterface(intf, force)) return false
        claimed = true
        UsbCamera.camera?.let { camera -> thread(isDaemon = true, name = "usb-camera") { camera.serveUsb(this) } }
        return true
    }

    @Implementation
    override fun releaseInterface(intf: UsbInterface): Boolean {
        claimed = false
        return super.releaseInterface(intf)
    }

    override fun writeIncomingData(data: ByteArray) = incoming.put(data)

    /** A written request completes at once; a read one with the next incoming bytes that fit. */
    @Implementation
    override fun requestWait(timeout: Long): UsbRequest {
        if (UsbCamera.unplugged) throw TimeoutException()
        completed.poll()?.let { return it }
        val (request, buffer) = reading ?: throw TimeoutException()
        if (rest.isEmpty()) rest = (if (timeout == 0L) incoming.take() else incoming.poll(timeout, TimeUnit.MILLISECONDS)) ?: throw TimeoutException()
        val n = minOf(rest.size, buffer.remaining())
        buffer.put(rest, 0, n)
        rest = rest.copyOfRange(n, rest.size)
        reading = null
        return request
    }
}

/** The app's resident bulk requests, each bound to its endpoint's direction. */
@Implements(UsbRequest::class)
class UsbTransfer {
    @RealObject private lateinit var request: UsbRequest
    private var connection: UsbDeviceConnection? = null
    private var endpoint: UsbEndpoint? = null

    @Implementation
    fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
        this.connection = connection
        this.endpoint = endpoint
        return !UsbCamera.requestsFail
    }

    @Implementation
    fun queue(buffer: ByteBuffer): Boolean {
        val conn = connection ?: return false
        val link = Shadow.extract<UsbLink>(conn)
        if (UsbCamera.unplugged) return false
        if (endpoint!!.direction == UsbConstants.USB_DIR_IN) {
            link.reading = request to buffer
            return true
        }
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        return (conn.bulkTransfer(endpoint, bytes, bytes.size, 0) >= 0).also { if (it) link.completed.put(request) }
    }
}

/** Answers the containers the app writes to [link] until it releases the interface. */
private fun CameraStandIn.serveUsb(link: UsbLink) {
    val input = link.outgoingDataStream
    while (true) {
        val command = runCatching { readContainer(input, link) }.getOrElse { return }
        val tx = command.transactionId
        val hostData = if (command.code in HOST_DATA_OPS) readContainer(input, link).payload else ByteArray(0)
        val (code, data) = answer(command.code, command.parameters, hostData, tx)
        if (data != null) link.writeIncomingData(PtpCodec.encodeData(command.code, tx, data))
        link.writeIncomingData(LittleEndianWriter(12).apply { writeU32(12); writeU16(3); writeU16(code); writeU32(tx) }.toByteArray())
    }
}

/**
 * Reads only what the pipe holds: it wakes a blocked reader about once a second, and a blocked
 * read fails once the app's writing thread has ended, though the next command comes from another.
 */
private fun readContainer(input: InputStream, link: UsbLink): PtpCodec.Container {
    fun bytes(n: Int) = ByteArray(n).also { out ->
        var at = 0
        while (at < n) {
            val ready = input.available()
            if (ready > 0) at += input.read(out, at, minOf(ready, n - at))
            else if (link.claimed && !UsbCamera.unplugged) Thread.sleep(1) else throw EOFException()
        }
    }
    val head = bytes(4)
    return PtpCodec.decode(head + bytes(PtpCodec.peekLength(head) - 4))
}

/** Operations whose command is followed by a data container from the host. */
private val HOST_DATA_OPS = setOf(Ptp.Operation.SET_DEVICE_PROP_VALUE, Ptp.Operation.NIKON_SET_DEVICE_PROP_VALUE_EX)
