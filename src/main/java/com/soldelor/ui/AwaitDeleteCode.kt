package com.soldelor.ui

import kotlinx.coroutines.Deferred

/** 等待删除异步任务拿响应码。 */
internal suspend fun awaitDeleteCode(task: Deferred<Int>): Int = task.await()
