/*
 * Gathers the PTP/MTP numbers the program works with, along with data classes for parsed device,
 * storage and object info. The numbers cover container types, data types, response and operation
 * codes, Nikon vendor codes, object formats and storage types. Everything is either a compile-time
 * constant or a stateless function inside a nested object, so callers read Ptp.X.Y directly with
 * no setup and no required call order. The data classes add only derived getters: vendor
 * detection, used space, and object-kind checks that delegate to ObjectFormat. The pairing
 * allow-list starts with GET_DEVICE_INFO, OPEN_SESSION and CLOSE_SESSION.
 */
package com.soldelor.ptp

/** PTP/MTP 协议常量与结构体。 */
object Ptp {

    /** 配对过程中允许发送的操作码。 */
    val PAIRING_ALLOWED_OPERATIONS: Set<Int> = setOf(
        Operation.GET_DEVICE_INFO,
        Operation.OPEN_SESSION,
        Operation.CLOSE_SESSION,
        Operation.GET_EVENT_EX,
        Operation.GET_PAIRING_CODE,
        Operation.CONFIRM_PAIRING,
    )

    // ---- 容器类型 ----
    object PacketType {
        // Container type codes are declared as Long, unlike every other group here, which uses
        // Int. A Kotlin comparison against them therefore needs a Long operand, because Int ==
        // Long does not compile.
        const val INIT_COMMAND_REQUEST = 0x0001L
        const val INIT_COMMAND_ACK = 0x0002L
        const val INIT_EVENT_REQUEST = 0x0003L
        const val INIT_EVENT_ACK = 0x0004L
        const val INIT_FAIL = 0x0005L
        const val OPERATION_REQUEST = 0x0006L
        const val OPERATION_RESPONSE = 0x0007L
        const val EVENT = 0x0008L
        const val START_DATA = 0x0009L
        const val DATA = 0x000AL
        const val CANCEL = 0x000BL
        const val END_DATA = 0x000CL
    }

    // ---- 数据类型 ----
    object DataType {
        /**
         * Signed and unsigned widths alternate in one run from 0x0001 to 0x000A. STRING sits apart
         * at 0xFFFF.
         */
        const val INT8: Int = 0x0001
        const val UINT8: Int = 0x0002
        const val INT16: Int = 0x0003
        const val UINT16: Int = 0x0004
        const val INT32: Int = 0x0005
        const val UINT32: Int = 0x0006
        const val INT64: Int = 0x0007
        const val UINT64: Int = 0x0008
        const val INT128: Int = 0x0009
        const val UINT128: Int = 0x000A
        const val STRING: Int = 0xFFFF
    }

    // ---- 响应码 ----
    object Response {
        /**
         * Standard response codes occupy the 0x20xx range, while the Nikon vendor codes below use
         * 0xAxxx.
         */
        const val OK: Int = 0x2001
        const val GENERAL_ERROR: Int = 0x2002
        const val SESSION_NOT_OPEN: Int = 0x2003
        const val INVALID_TRANSACTION_ID: Int = 0x2004
        const val OPERATION_NOT_SUPPORTED: Int = 0x2005
        const val PARAMETER_NOT_SUPPORTED: Int = 0x2006
        const val INVALID_PARAMETER: Int = 0x201D
        const val INCOMPLETE_TRANSFER: Int = 0x2007
        const val INVALID_STORAGE_ID: Int = 0x2008
        const val INVALID_OBJECT_HANDLE: Int = 0x2009
        const val DEVICE_PROP_NOT_SUPPORTED: Int = 0x200A
        const val INVALID_OBJECT_FORMAT_CODE: Int = 0x200B
        const val STORE_FULL: Int = 0x200C
        const val STORE_NOT_AVAILABLE: Int = 0x2013
        const val ACCESS_DENIED: Int = 0x200F
        const val BUSY: Int = 0x2019
        // Nikon 厂商相机忙响应码。
        const val NIKON_LIVE_VIEW_UNAVAILABLE: Int = 0xA00B
        const val NIKON_NOT_READY: Int = 0xA003
        const val NIKON_BULB_RELEASE_BUSY: Int = 0xA200
        const val NIKON_SILENT_RELEASE_BUSY: Int = 0xA201
        const val NIKON_MOVIE_FRAME_RELEASE_BUSY: Int = 0xA202
        /**
         * The set holds BUSY, NIKON_BULB_RELEASE_BUSY,
         * NIKON_SILENT_RELEASE_BUSY and NIKON_MOVIE_FRAME_RELEASE_BUSY. NIKON_NOT_READY (0xA003)
         * and NIKON_LIVE_VIEW_UNAVAILABLE (0xA00B) are not members, so a membership test on this
         * set does not treat them as busy.
         */
        val NIKON_BUSY_CODES: Set<Int> = setOf(
            BUSY,
            NIKON_BULB_RELEASE_BUSY,
            NIKON_SILENT_RELEASE_BUSY,
            NIKON_MOVIE_FRAME_RELEASE_BUSY,
        )
        const val NIKON_PROP_CONNECTION_STATE: Int = 0xD09C

        // Busy 轮询间隔（毫秒）。
        const val BUSY_POLL_INTERVAL_MS: Long = 150L

        /** 把响应码翻译成中文描述。 */
        fun describe(code: Int): String = when (code) {
            // Any code without a branch falls to the else text.
            // For example, describe(0xA003) returns "未知应答码 0xA003", and because %04X zero-pads and
            // uppercases, describe(0x2B) returns "未知应答码 0x002B".
            OK -> "OK"
            GENERAL_ERROR -> "通用错误"
            SESSION_NOT_OPEN -> "会话未打开"
            INVALID_TRANSACTION_ID -> "事务 ID 无效"
            OPERATION_NOT_SUPPORTED -> "操作不被支持"
            PARAMETER_NOT_SUPPORTED -> "参数不被支持"
            INCOMPLETE_TRANSFER -> "传输不完整"
            INVALID_STORAGE_ID -> "存储 ID 无效"
            INVALID_OBJECT_HANDLE -> "对象句柄无效"
            DEVICE_PROP_NOT_SUPPORTED -> "设备属性不支持"
            STORE_FULL -> "存储已满"
            STORE_NOT_AVAILABLE -> "对象不存在"
            ACCESS_DENIED -> "访问被拒绝"
            BUSY -> "设备忙"
            else -> "未知应答码 0x%04X".format(code)
        }
    }

    // ---- 操作码 ----
    object Operation {
        /**
         * Standard operations run consecutively from 0x1001 to 0x100D.
         */
        const val GET_DEVICE_INFO = 0x1001
        const val OPEN_SESSION = 0x1002
        const val CLOSE_SESSION = 0x1003
        const val GET_STORAGE_IDS = 0x1004
        const val GET_STORAGE_INFO = 0x1005
        const val GET_NUM_OBJECTS = 0x1006
        const val GET_OBJECT_HANDLES = 0x1007
        const val GET_OBJECT_INFO = 0x1008
        const val GET_OBJECT = 0x1009
        const val GET_THUMB = 0x100A
        const val DELETE_OBJECT = 0x100B
        const val SEND_OBJECT_INFO = 0x100C
        const val SEND_OBJECT = 0x100D

        // ---- 配对相关 ----
        const val GET_EVENT_EX = 0x941C
        /**
         * Together with GET_EVENT_EX, these two codes appear in PAIRING_ALLOWED_OPERATIONS, so
         * they stay permitted during pairing.
         */
        const val GET_PAIRING_CODE = 0x952B
        const val CONFIRM_PAIRING = 0x935A

        // ---- Nikon 厂商扩展 ----
        const val NIKON_CAPTURE = 0x9207
        const val NIKON_CHANGE_AF_AREA = 0x9205
        const val NIKON_GET_OBJECT_ATTR = 0x9421
        const val NIKON_GET_OBJECT_DATA = 0x9431
        const val CHANGE_APPLICATION_MODE = 0x90C2
        const val NIKON_GET_OBJECT_LIST = 0x9434
        const val NIKON_DELETE_DEVICE_PROPERTY_EX = 0x90CE
        const val NIKON_START_LIVE_VIEW = 0x9201
        const val NIKON_END_LIVE_VIEW = 0x9202
        const val NIKON_GET_LIVE_VIEW_IMAGE_EX = 0x9428
        const val NIKON_START_TRACKING = 0x9424
        const val NIKON_STOP_LIVE_VIEW_FRAME = 0x9425
        const val NIKON_CHANGE_LIVE_VIEW_SIZE = 0x9424
        const val NIKON_GET_DEVICE_PROP_VALUE_EX = 0x90CC
        const val NIKON_SET_DEVICE_PROP_VALUE_EX = 0x90CD
        const val NIKON_AF_DRIVE = 0x90C1
        const val SET_CONTROL_MODE = 0x90C2

        // Nikon 设备属性编码。
        const val LIVE_VIEW_IMAGE_SIZE = 0xD1AC
        const val NIKON_F_NUMBER = 0xD101
        const val NIKON_ISO_SPEED = 0xD105
        const val NIKON_SHUTTER_SPEED = 0xD100

        const val SET_DEVICE_PROP_VALUE = 0x1016
        const val GET_DEVICE_PROP_VALUE = 0x1015
        const val GET_DEVICE_PROP_DESC = 0x1014
        const val GET_PARTIAL_OBJECT = 0x101b
        const val DEVICE_READY = 0x90C8
        const val GET_OBJECT_PROPS_SUPPORTED = 0x9801
        const val GET_OBJECT_PROP_LIST = 0x9805

        const val CHANGE_APPLICATION_MODE_VENDOR = 0x9435
        const val APPLICATION_MODE = 0xD1F0

        // ---- Nikon 对象传输分块 / Picture Control ----
        const val NIKON_OBJECT_CHUNK_BYTES = 0x10000
        /**
         * NIKON_OBJECT_CHUNK_BYTES is 0x10000, which is 65,536 bytes. This transfer chunk is 1024
         * * 1024 = 1,048,576 bytes, sixteen times larger.
         */
        const val NIKON_OBJECT_TRANSFER_CHUNK_BYTES = 1024 * 1024
        const val NIKON_PICTURE_CONTROL_FIRST_PROPERTY = 0x00C9
        const val NIKON_PICTURE_CONTROL_SLOTS = 9
    }

    // ---- 对象格式 ----
    object ObjectFormat {
        /**
         * Standard formats use 0x3xxx; the MPO and Nikon raw codes use 0xBxxx.
         */
        const val UNDEFINED = 0x3000
        const val ASSOCIATION = 0x3001      // 文件夹
        const val EXIF_JPEG = 0x3801
        const val TIFF = 0x3808
        const val MPO = 0xB000
        /** Nikon RAW 格式。 */
        const val NIKON_NEF = 0xB101
        const val NIKON_NRW = 0xB102
        const val NIKON_NEV = 0xB103

        /** 按文件扩展名判定是否为视频。 */
        fun isVideo(format: Int, filename: String): Boolean {
            // The decision rests only on the filename. Lowercasing first makes "CLIP.MOV" match.
            // substringAfterLast returns "" when there is no dot, so "clip" yields false, and
            // "a.b.mp4" yields "mp4", which is true.
            val ext = filename.lowercase().substringAfterLast('.', "")
            return ext == "mov" || ext == "mp4" || ext == "m4v" || ext == "avi" || ext == "mkv" ||
                ext == "3gp" || ext == "webm"
        }

        /**
         * Only the three Nikon codes 0xB101 to 0xB103 count as raw-like. TIFF and MPO are neither
         * raw-like nor JPEG here.
         */
        fun isRawLike(format: Int): Boolean = format == NIKON_NEF || format == NIKON_NRW || format == NIKON_NEV
        fun isJpeg(format: Int): Boolean = format == EXIF_JPEG
        fun isAssociation(format: Int): Boolean = format == ASSOCIATION
    }

    /** 存储相关常量。 */
    object StorageType {
        const val FIXED_ROM = 0x0001
        const val REMOVABLE_ROM = 0x0002
        const val REMOVABLE_RAM = 0x0004
        const val FIXED_RAM = 0x0003
    }

    // ---- 结构体 ----
    data class DeviceInfo(
        val standardVersion: Int,
        val vendorExtensionId: Int,
        val vendorExtensionVersion: Int,
        val vendorExtensionDesc: String,
        val functionalMode: Int,
        val operationsSupported: List<Int>,
        val eventsSupported: List<Int>,
        val devicePropertiesSupported: List<Int>,
        val captureFormats: List<Int>,
        val imageFormats: List<Int>,
        val manufacturer: String,
        val model: String,
        val deviceVersion: String,
        val serialNumber: String,
    ) {
        /** 按厂商名判断是否为尼康相机。 */
        val isNikon: Boolean
            get() = manufacturer.contains("Nikon", ignoreCase = true) || manufacturer.contains("尼康")

        /**
         * The getter re-scans operationsSupported on every access, and only an exact 0x1009 entry
         * makes it true.
         */
        val supportsGetObject: Boolean
            get() = Operation.GET_OBJECT in operationsSupported
    }

    /** GetStorageInfo 返回的存储结构体。 */
    data class StorageInfo(
        val storageType: Int,
        val filesystemType: Int,
        val accessCapability: Int,
        val maxCapacity: Long,
        val freeSpaceInBytes: Long,
        val freeSpaceInImages: Int,
        val storageDescription: String,
        val volumeLabel: String,
    ) {
        /** 已用空间（maxCapacity - freeSpaceInBytes），下溢到 0 兜底。 */
        val usedBytes: Long
            get() = (maxCapacity - freeSpaceInBytes).coerceAtLeast(0L)
    }

    /** GetObjectInfo 返回的对象元数据。 */
    data class ObjectInfo(
        val storageId: Int,
        val objectFormat: Int,
        val protectionStatus: Int,
        val objectCompressedSize: Int,
        val thumbFormat: Int,
        val thumbCompressedSize: Int,
        val thumbPixWidth: Int,
        val thumbPixHeight: Int,
        val imagePixWidth: Int,
        val imagePixHeight: Int,
        val imageBitDepth: Int,
        val parentObject: Int,
        val associationType: Int,
        val associationDesc: Int,
        val sequenceNumber: Int,
        val filename: String,
        val captureDate: String,
        val modificationDate: String,
        val keywords: String,
    ) {
        /**
         * Each of these getters recomputes on every read and delegates to ObjectFormat, so any
         * change to the format rules there shows up here.
         */
        val isRawLike: Boolean get() = ObjectFormat.isRawLike(objectFormat)
        val isJpeg: Boolean get() = ObjectFormat.isJpeg(objectFormat)
        /**
         * A non-zero associationType alone is enough to make an object a directory, even when
         * objectFormat is EXIF_JPEG or a raw code.
         */
        val isDirectory: Boolean get() = ObjectFormat.isAssociation(objectFormat) || associationType != 0
        /**
         * A JPEG with associationType 0 gives true. The same JPEG with associationType 1 gives
         * false, because isDirectory wins.
         */
        val isImage: Boolean get() = (isJpeg || isRawLike) && !isDirectory
        /**
         * Only the filename decides this, so it is independent of isImage. An EXIF_JPEG object
         * named "x.jpg.mp4" reports both isImage and isVideo as true.
         */
        val isVideo: Boolean get() = ObjectFormat.isVideo(objectFormat, filename)
    }
}
