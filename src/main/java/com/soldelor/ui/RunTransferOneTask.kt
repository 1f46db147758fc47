/*
 * Hands one transfer handle to the engine and returns whether the transfer succeeded.
 */
package com.soldelor.ui

import com.soldelor.ptp.TransferEngine

suspend fun runTransferOneTask(engine: TransferEngine, handle: Int): Boolean = engine.transferOne(handle)
