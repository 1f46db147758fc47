package com.soldelor.ui

import com.soldelor.transfer.NetworkInfoReader

/**
 * 读取本机所有本地地址，供自动连接使用。
 */
internal suspend fun localAddressesForAutoConnect(): List<String> =
    NetworkInfoReader.allLocalAddresses()
