/*
 * Suspends until the given write task finishes and returns its integer result.
 */
package com.soldelor.ui

import kotlinx.coroutines.Deferred

private suspend fun awaitWriteResult(task: Deferred<Int>): Int = task.await()
