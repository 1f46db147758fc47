package com.soldelor.ptp

/** 视频传输让路：handle 为对象句柄，bytes 为已下载字节数。*/
class TransferYieldedException(val handle: Int, val bytes: Long) :
    Exception("视频让路：已下 $bytes 字节")
