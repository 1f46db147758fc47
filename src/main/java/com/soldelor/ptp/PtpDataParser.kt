/*
 * Converts PTP data segments into Ptp.DeviceInfo, Ptp.StorageInfo, Ptp.ObjectInfo and integer
 * lists, and builds matching byte segments for simulated responses. Each parse method wraps the
 * bytes in a new PtpContainerReader and reads fields in a fixed order. Each build method writes
 * the same fields in the same order to a PtpContainerWriter, so a segment from buildX can be read
 * back by parseX. Arrays are stored as a u32 count followed by the elements. The private read
 * helpers check that count against the bytes remaining before they read any elements.
 */
package com.soldelor.ptp

/**
 * PTP 数据结构解析器
 * 
 * 将 PTP 容器中的数据段（ByteArray）
 * 解析为结构化数据（DeviceInfo、StorageInfo、ObjectInfo 等），
 * 并可反向构建对应的数据段。
 */
object PtpDataParser {

    // ──────────── DeviceInfo ──────────────────────────────────

    /**
     * 解析 GetDeviceInfo 响应的数据段
     */
    fun parseDeviceInfo(data: ByteArray): Ptp.DeviceInfo {
        val r = PtpContainerReader(data)
        // Kotlin evaluates named arguments in the order they are written, so this list is the
        // order in which fields are read from the bytes. It must match the write order in
        // buildDeviceInfo. Moving one line would shift every field after it.
        return Ptp.DeviceInfo(
            standardVersion = r.readU16(),
            vendorExtensionId = r.readU32(),
            vendorExtensionVersion = r.readU16(),
            vendorExtensionDesc = r.readString(),
            functionalMode = r.readU16(),
            operationsSupported = readU16Array(r),
            eventsSupported = readU16Array(r),
            devicePropertiesSupported = readU16Array(r),
            captureFormats = readU16Array(r),
            imageFormats = readU16Array(r),
            manufacturer = r.readString(),
            model = r.readString(),
            deviceVersion = r.readString(),
            serialNumber = r.readString()
        )
    }

    // ──────────── StorageInfo ──────────────────────────────────

    /**
     * 解析 GetStorageInfo 响应的数据段
     */
    fun parseStorageInfo(data: ByteArray): Ptp.StorageInfo {
        val r = PtpContainerReader(data)
        // The three u16 fields, two u64 fields and one u32 field take 2+2+2+8+8+4 = 26 bytes
        // before the two strings.
        return Ptp.StorageInfo(
            storageType = r.readU16(),
            filesystemType = r.readU16(),
            accessCapability = r.readU16(),
            maxCapacity = r.readU64AsLong(),
            freeSpaceInBytes = r.readU64AsLong(),
            freeSpaceInImages = r.readU32(),
            storageDescription = r.readString(),
            volumeLabel = r.readString()
        )
    }

    // ──────────── ObjectInfo ──────────────────────────────────

    /**
     * 解析 ObjectInfo 数据段。
     */
    fun parseObjectInfo(data: ByteArray): Ptp.ObjectInfo {
        val r = PtpContainerReader(data)
        // The fixed-width fields before filename take 52 bytes: four u16 fields (8 bytes) and
        // eleven u32 fields (44 bytes). The four strings follow.
        return Ptp.ObjectInfo(
            storageId = r.readU32(),
            objectFormat = r.readU16(),
            protectionStatus = r.readU16(),
            objectCompressedSize = r.readU32(),
            thumbFormat = r.readU16(),
            thumbCompressedSize = r.readU32(),
            thumbPixWidth = r.readU32(),
            thumbPixHeight = r.readU32(),
            imagePixWidth = r.readU32(),
            imagePixHeight = r.readU32(),
            imageBitDepth = r.readU32(),
            parentObject = r.readU32(),
            associationType = r.readU16(),
            associationDesc = r.readU32(),
            sequenceNumber = r.readU32(),
            filename = r.readString(),
            captureDate = r.readString(),
            modificationDate = r.readString(),
            keywords = r.readString()
        )
    }

    // ──────────── 数组数据段 ──────────────────────────────────

    /**
     * 解析 u32 数组数据段（如对象句柄列表）。
     * 
     * @param data 容器数据段
     * @return u32 值列表
     */
    fun parseU32Array(data: ByteArray): List<Int> {
        val r = PtpContainerReader(data)
        // The whole segment is treated as one counted array. Bytes after the last counted element
        // are never read.
        return readU32Array(r)
    }

    /**
     * 解析 u16 数组数据段
     */
    fun parseU16Array(data: ByteArray): List<Int> {
        val r = PtpContainerReader(data)
        return readU16Array(r)
    }

    // ──────────── 内部工具方法 ────────────────────────────────

    private fun readU16Array(r: PtpContainerReader): List<Int> {
        val count = r.readU32()
        // A count of zero or less returns an empty list without reading any more bytes. The check
        // below converts the count to Long so that multiplying by the element size cannot overflow
        // Int.
        if (count <= 0) return emptyList()
        // 长度校验：
        // 如果解析的数组长度声明超过了当前容器剩余内容，说明数据已经错位或损坏
        if (count.toLong() * 2 > r.remaining()) {
            // Each u16 needs 2 bytes. For example, a count of 3 needs 6 bytes, so if only 5 bytes
            // remain this throws instead of reading past the end.
            throw IllegalArgumentException("U16 数组声明 $count 个元素，但仅剩 ${r.remaining()} 字节")
        }
        return List(count) { r.readU16() }
    }

    /**
     * Same as readU16Array but with 4 bytes per element. For example, a count of 2 with 7 bytes
     * remaining fails the check. The Long conversion matters here because a count above about 536
     * million would overflow Int when multiplied by 4.
     */
    private fun readU32Array(r: PtpContainerReader): List<Int> {
        val count = r.readU32()
        if (count <= 0) return emptyList()
        // 长度校验
        if (count.toLong() * 4 > r.remaining()) {
            throw IllegalArgumentException("U32 数组声明 $count 个元素，但仅剩 ${r.remaining()} 字节")
        }
        return List(count) { r.readU32() }
    }

    // ──────────── 快捷构建工具 ────────────────────────────────

    /**
     * 构建一个模拟 DeviceInfo 数据段
     */
    fun buildDeviceInfo(
        manufacturer: String = "Nikon Corporation",
        model: String = "Z 6_2",
        deviceVersion: String = "1.40",
        serialNumber: String = "0000000",
        operations: List<Int> = listOf(0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B),
        events: List<Int> = listOf(0x4002, 0x4006, 0xC001),
        properties: List<Int> = listOf(0x5001, 0x5004, 0xD100),
        captureFormats: List<Int> = listOf(0x3801, 0x3001),
        imageFormats: List<Int> = listOf(0x3801, 0x3001, 0xB101)
    ): ByteArray {
        // The vendor fields and FunctionalMode are fixed values. Only the four trailing strings
        // and the five code lists come from the parameters.
        val w = PtpContainerWriter(256)
        w.writeU16(0x0064)       // StandardVersion = 100
        w.writeU32(6)            // VendorExtensionID
        w.writeU16(100)          // VendorExtensionVersion
        w.writeString("Nikon PTP Extension")
        w.writeU16(0x0000)       // FunctionalMode
        // Each list is written as a u32 count followed by u16 values. The default list of 10
        // operations takes 4 + 20 = 24 bytes.
        writeU16Array(w, operations)
        writeU16Array(w, events)
        writeU16Array(w, properties)
        writeU16Array(w, captureFormats)
        writeU16Array(w, imageFormats)
        w.writeString(manufacturer)
        w.writeString(model)
        w.writeString(deviceVersion)
        w.writeString(serialNumber)
        return w.toByteArray()
    }

    /**
     * 构建一个模拟 StorageInfo 数据段
     */
    fun buildStorageInfo(
        maxCapacity: Long = 137_438_953_472L,   // 128 GB
        freeSpaceInBytes: Long = 68_719_476_736L, // 64 GB
        freeSpaceInImages: Int = 3200,
        description: String = "Nikon SD Card",
        volumeLabel: String = "NIKON Z6"
    ): ByteArray {
        // Writes the same 26 fixed bytes and two strings that parseStorageInfo reads.
        val w = PtpContainerWriter(64)
        w.writeU16(Ptp.StorageType.REMOVABLE_RAM) // StorageType：可移动 RAM
        w.writeU16(0x0002)               // FilesystemType：通用分层
        w.writeU16(0x0000)               // AccessCapability：读写
        // The Long capacity is written as a u64, and parseStorageInfo reads it back with
        // readU64AsLong.
        w.writeU64(maxCapacity)
        w.writeU64(freeSpaceInBytes)
        w.writeU32(freeSpaceInImages)
        w.writeString(description)
        w.writeString(volumeLabel)
        return w.toByteArray()
    }

    /**
     * 构建一个模拟 ObjectInfo 数据段
     */
    fun buildObjectInfo(
        storageId: Int = 0x00010001,
        objectFormat: Int = Ptp.ObjectFormat.EXIF_JPEG,
        objectCompressedSize: Int,           // 文件大小
        filename: String,
        captureDate: String = "20260816T143000",
        imageWidth: Int = 6048,
        imageHeight: Int = 4024,
        thumbCompressedSize: Int = 0,
        associationType: Int = 0x0000,
        parentObject: Int = 0x00000000
    ): ByteArray {
        // objectCompressedSize and filename have no defaults, so every caller must pass them.
        val w = PtpContainerWriter(128)
        w.writeU32(storageId)
        w.writeU16(objectFormat)
        w.writeU16(0x0000)               // ProtectionStatus
        w.writeU32(objectCompressedSize)
        w.writeU16(Ptp.ObjectFormat.EXIF_JPEG) // ThumbFormat = JPEG EXIF
        w.writeU32(thumbCompressedSize)
        // The thumbnail size and bit depth are fixed. They do not depend on thumbCompressedSize or
        // on the image dimensions.
        w.writeU32(160)                  // ThumbPixWidth
        w.writeU32(120)                  // ThumbPixHeight
        w.writeU32(imageWidth)           // ImagePixWidth
        w.writeU32(imageHeight)          // ImagePixHeight
        w.writeU32(24)                   // ImageBitDepth
        w.writeU32(parentObject)         // ParentObject
        w.writeU16(associationType)
        w.writeU32(0x00000000)           // AssociationDescription
        w.writeU32(0x00000000)           // SequenceNumber
        w.writeString(filename)
        // The same captureDate is also written as ModificationDate on the next line, so after
        // parsing both date fields are always equal.
        w.writeString(captureDate)       // CaptureDate
        w.writeString(captureDate)       // ModificationDate
        w.writeString("")               // Keywords
        return w.toByteArray()
    }

    /**
     * 构建一个包含 u32 数组的容器数据段
     */
    fun buildU32Array(values: List<Int>): ByteArray {
        // The buffer holds a u32 count plus 4 bytes per value. For example, 3 handles produce 16
        // bytes, which parseU32Array reads back as the same 3 values.
        val w = PtpContainerWriter(4 + values.size * 4)
        w.writeU32(values.size)
        values.forEach { w.writeU32(it) }
        return w.toByteArray()
    }

    /**
     * Writes the layout that readU16Array and parseU16Array expect: a u32 element count, then each
     * value as a u16.
     */
    private fun writeU16Array(w: PtpContainerWriter, values: List<Int>) {
        w.writeU32(values.size)
        values.forEach { w.writeU16(it) }
    }
}
