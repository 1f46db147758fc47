/*
 * Shows np3FolderStatus as a long toast and swallows any exception from showing it.
 */
package com.soldelor.ui

import android.app.Application
import android.widget.Toast

internal fun CameraViewModel.showNp3FolderStatusToast() {
    runCatching {
        Toast.makeText(getApplication<Application>(), np3FolderStatus, Toast.LENGTH_LONG).show()
    }
}
