/*
 * Returns reconnectFresh's result, or false if client is null or reconnectFresh throws, logging
 * the exception.
 */
package com.soldelor.ui

internal fun CameraViewModel.rebuildConnection(): Boolean {
    val c = client ?: return false
    return try {
        reconnectFresh(c, true)
    } catch (t: Throwable) {
        log("图库看门狗：重建连接异常 " + (t.message ?: t.javaClass.simpleName))
        false
    }
}
