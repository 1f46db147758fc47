package com.soldelor.ptp

/** 判定该 PTP 操作是否应优先发送。 */
fun shouldPrioritizePtpOperation(
    operationCode: Int,
    userDownloadActive: Boolean,
    thumbnailPriorityActive: Boolean,
): Boolean =
    operationCode == 0x90C8 || operationCode == 0x90CC || operationCode == 0x90CD || operationCode == 0x90CE ||
        operationCode == 0x9205 || operationCode == 0x90C1 || operationCode == 0x9424 || operationCode == 0x100B ||
        (userDownloadActive &&
            (operationCode == 0x9421 || operationCode == 0x9431 || operationCode == 0x1009 || operationCode == 0x1008)) ||
        (thumbnailPriorityActive &&
            (operationCode == 0x9421 || operationCode == 0x9431 || operationCode == 0x1008 || operationCode == 0x100A))
