/*
 * Asks the engine to mark the current items as seen and returns its integer result.
 */
package com.soldelor.ui

import com.soldelor.ptp.TransferEngine

suspend fun markBaseline(engine: TransferEngine): Int = engine.markCurrentAsSeen()
