/*
 * A composable delete button for one camera account, showing its text through
 * SettingsDeleteTextLabel.
 */
package com.soldelor.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.soldelor.transfer.CameraAccount

/** Confirms the pending deletion of a camera account and clears the pending state. */
class SettingsDeleteAccountButton(
    private val vm: CameraViewModel,
    private val target: CameraAccount,
    private val pendingDelete: MutableState<CameraAccount?>,
    private val danger: Color,
) {
    @Composable
    fun Content() {
        SettingsDeleteTextLabel(danger).run {
            // The view model deletes the account by its key first. Then pendingDelete is set to
            // null, so nothing is left pending once the account is gone.
            TextButton(onClick = { vm.deleteCameraAccount(target.key); pendingDelete.value = null }) {
                Content()
            }
        }
    }
}
