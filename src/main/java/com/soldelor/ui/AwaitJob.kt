/*
 * Suspends until the job completes, then returns true whenever join returns.
 */
package com.soldelor.ui

import kotlinx.coroutines.Job

/** 等待给定任务结束，完成后返回 true。 */
internal suspend fun awaitJob(job: Job): Boolean {
    job.join()
    return true
}
