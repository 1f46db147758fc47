/*
 * Holds one event as a code plus raw payload bytes, with equality and hashing based on array
 * contents rather than identity.
 */
package com.soldelor.ptp

/** 一条 PTP/IP 事件：事件码与负载。 */
data class PtpIpEvent(
    val code: Int,
    val payload: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PtpIpEvent) return false
        return code == other.code && payload.contentEquals(other.payload)
    }

    override fun hashCode(): Int = code * 31 + payload.contentHashCode()
}
