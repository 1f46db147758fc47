package com.soldelor.ptp

import java.io.IOException

/**
 * PTP 协议异常
 *
 * @param message 错误描述
 * @param responseCode PTP 错误响应码（0x2xxx 范围），如 0x2019:DeviceBusy
 * @param cause 底层异常原因
 */
class PtpException(
    message: String,
    val responseCode: Int? = null,
    cause: Throwable? = null
) : IOException(message, cause)
