/*
 * The Library tab's auto-transfer card (边拍边传): its switch, whether burst frames come over too,
 * how many photos have been transferred or failed, the newest one transferred, and each download
 * record with its state, in the order the downloads started.
 */
package com.soldelor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soldelor.ptp.TransferState

@Composable
internal fun AutoTransferCard(vm: CameraViewModel) {
    val s = vm.summary
    val last = vm.photos.firstOrNull { it.state == TransferState.DONE }?.filename
    Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AutoTransferSwitch("边拍边传", vm.autoTransferOn) { vm.setAutoTransfer(it) }
                AutoTransferSwitch("连拍自动下载", vm.autoTransferBurst) { vm.autoTransferBurst = it }
            }
            Text("已传回 ${s.done} 张 · 失败 ${s.failed} 张 · 最新：${last ?: "—"}", style = MaterialTheme.typography.bodySmall)
            vm.downloadRecords.sortedWith(ThenByFilename(DownloadRecordStartOrder())).forEach {
                Text("${it.filename} · ${vm.photoBadge(it.handle).orEmpty()}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun RowScope.AutoTransferSwitch(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.weight(1f).toggleable(on, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = on, onCheckedChange = null)
    }
}
