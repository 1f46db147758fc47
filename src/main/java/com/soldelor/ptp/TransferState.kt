package com.soldelor.ptp

/** 传输队列状态机。*/
enum class TransferState { QUEUED, RUNNING, DONE, FAILED, SKIPPED }
