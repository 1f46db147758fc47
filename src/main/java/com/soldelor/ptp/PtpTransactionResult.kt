/*
 * Pairs a PTP response with its data-phase bytes, which are empty when there was no data phase.
 */
package com.soldelor.ptp

/** 一次传输事务的结果：响应包 + 数据阶段内容。 */
class PtpTransactionResult(val response: PtpCodec.Response, val data: ByteArray = ByteArray(0)) {
    val isOk: Boolean get() = response.isOk
    /**
     * Throws PtpException carrying the response code unless OK; otherwise returns this result for
     * chaining.
     */
    fun requireOk(context: String) = apply {
        if (!isOk) throw PtpException(
            "$context 失败：0x%04X %s".format(response.responseCode, Ptp.Response.describe(response.responseCode)),
            response.responseCode,
        )
    }
}
