package com.soldelor.ui

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/** Waits up to 8 seconds for [job]; false when the wait times out. */
internal suspend fun pauseTransferJobWait(job: Job): Boolean = withTimeoutOrNull(8_000L) { job.join(); true } == true
