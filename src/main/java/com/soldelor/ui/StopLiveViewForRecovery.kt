/*
 * Delegates to the model's stopLiveView so recovery code can call it as one step.
 */
package com.soldelor.ui

/** Stops live view as part of a full recovery. */
fun stopLiveViewForRecovery(model: CameraViewModel) {
    model.stopLiveView()
}
