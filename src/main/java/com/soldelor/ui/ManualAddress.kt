/*
 * Validates a manually entered camera host and port, returning a message for the first problem
 * found, or null when usable. effectivePort turns the raw port field into that port: blank gives
 * the fallback, non-numeric gives null, which validation then reports as needing a number.
 */
package com.soldelor.ui

const val DEFAULT_CAMERA_PORT = 15740

/** Returns a specific, user-facing reason why `host`+`port` can't be used
 * as a connection target, or null if it looks usable. Checks for spaces,
 * IP segment count and range, hostname characters and the port range. */
fun validateManualAddress(host: String, port: Int?): String? {
    val trimmedHost = host.trim()
    if (trimmedHost.isEmpty()) {
        return "请填写相机 IP（相机 Wi-Fi 设置里能看到，例如 192.168.196.210）"
    }
    if (trimmedHost.length > 253) return "地址太长，请检查是否粘错了内容"
    if (trimmedHost.any { it.isWhitespace() }) {
        return "地址里不能有空格：$trimmedHost"
    }
    // One to four dotted digit groups count as an IP, so "192.168" gets the four-segment message
    // instead of the hostname character check.
    val looksLikeIp = trimmedHost.matches(Regex("""^\d{1,3}(\.\d{1,3}){0,3}$"""))
    if (looksLikeIp) {
        if (!trimmedHost.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))) {
            return "IP 应为四段，例如 192.168.196.210（当前是「$trimmedHost」）"
        }
        val badSegment = trimmedHost.split('.').firstOrNull { it.toInt() !in 0..255 }
        if (badSegment != null) return "IP 段「$badSegment」超出 0~255"
    } else if (!trimmedHost.matches(Regex("""^[A-Za-z0-9]([A-Za-z0-9.\-]*[A-Za-z0-9])?$"""))) {
        return "地址格式不对：「$trimmedHost」。填 IP（如 192.168.196.210）或主机名"
    }
    if (port == null) return "端口要填数字（尼康默认 15740）"
    if (port !in 1..65535) return "端口应在 1~65535 之间（尼康默认 15740）"
    return null
}

/** The effective camera port a field value resolves to, or null if unparseable.
 * A blank field falls back to `fallback`, which defaults to Nikon's standard port. */
fun effectivePort(raw: String, fallback: Int = DEFAULT_CAMERA_PORT): Int? =
    raw.trim().takeIf { it.isEmpty() }?.let { fallback } ?: raw.trim().toIntOrNull()
