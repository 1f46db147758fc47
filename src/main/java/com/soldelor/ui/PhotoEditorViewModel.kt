/*
 * Keeps the editor's Compose state and runs the photo work off the main thread. selectPhoto reads
 * the picked file into memory and asks the processor to describe it. The control list starts from
 * PhotoPipeline and grows through imports. applyAndSave sends the stored bytes, the current
 * control, the exposure, and a filter (only for monochrome controls) to the processor, then writes
 * a summary into lastResult and statusText. A photo must load successfully before applyAndSave
 * does anything, and isProcessing stops a second run from starting while one is in progress.
 */
package com.soldelor.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.soldelor.color.Np3
import com.soldelor.color.PhotoPipeline
import com.soldelor.transfer.AndroidPhotoProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the photo editor state: the picked photo, the chosen picture control and the
 * processing status.
 */
class PhotoEditorViewModel(app: Application) : AndroidViewModel(app) {
    private val processor = AndroidPhotoProcessor(app)

    /**
     * The whole file is held in memory, and null means there is nothing to process; applyAndSave
     * checks this field, not selectedUri.
     */
    private var sourceBytes: ByteArray? = null

    /** The photo the user picked, if any. */
    var selectedUri: Uri? by mutableStateOf(null)
        private set

    /** Display name of the chosen photo. */
    var selectedName: String by mutableStateOf("")
        private set

    /** Human-readable description of the selected source. */
    var sourceInfo: String by mutableStateOf("尚未选择照片")
        private set

    /** The available picture controls, including imported ones. */
    var controls: List<PhotoPipeline.ControlEntry> by mutableStateOf(PhotoPipeline.buildControlList())
        private set

    /** Id of the currently selected control. Defaults to the first entry of the list. */
    var selectedControlId: String by mutableStateOf(PhotoPipeline.buildControlList().first().id)
        private set

    /**
     * The user's monochrome-filter choice; only passed on when the selected control is monochrome.
     */
    var monochromeFilter: String by mutableStateOf("none")

    /** Exposure compensation in EV stops. */
    var exposureCompensation: Float by mutableStateOf(0f)

    val currentControl: PhotoPipeline.ControlEntry
        get() = controls.find { it.id == selectedControlId } ?: controls.first()

    /** True when the current control carries a monochrome filter. */
    val isMonochrome: Boolean
        get() = currentControl.control.monoFilter != null

    var statusText: String by mutableStateOf("选择一张照片，再挑一个优化校准")
        private set

    var isProcessing: Boolean by mutableStateOf(false)
        private set

    /** Summary of the last export. */
    var lastResult: String by mutableStateOf("")
        private set

    /** Loads the picked photo and describes it. */
    fun selectPhoto(uri: Uri, displayName: String) {
        // The coroutine runs on viewModelScope's main dispatcher, so every state write happens
        // there; only the read and the inspection move to IO.
        viewModelScope.launch {
            statusText = "正在读取照片…"
            try {
                val bytes = withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                }
                // A null stream returns early without touching sourceBytes or selectedUri, so a
                // previously loaded photo stays usable.
                if (bytes == null) {
                    statusText = "无法读取这张照片"
                    return@launch
                }
                sourceBytes = bytes
                selectedUri = uri
                selectedName = displayName.ifBlank { "photo.jpg" }
                // The URI and bytes are stored before inspection, so if inspect throws, the catch
                // clears sourceBytes while selectedUri and selectedName keep the new values.
                sourceInfo = withContext(Dispatchers.IO) { processor.inspect(bytes).describeSource() }
                lastResult = ""
                statusText = "已选择 ${selectedName}（${bytes.size.toLong().humanSize()}）"
            } catch (t: Throwable) {
                // Only the bytes are dropped here; sourceInfo and the other fields keep their
                // earlier values.
                sourceBytes = null
                statusText = "读取失败：${t.message ?: t.javaClass.simpleName}"
            }
        }
    }

    fun selectControl(id: String) {
        selectedControlId = id
        // Non-monochrome controls reset the filter to "none".
        if (!isMonochrome) monochromeFilter = "none"
    }

    /** Adds an imported control to the list, replacing one with the same id, and selects it. */
    fun addImportedControl(np3: Np3.PictureControl) {
        // The imported entry is taken as the last element of the built list; removing any entry
        // with the same id and then appending moves a re-import to the end.
        val entry = PhotoPipeline.buildControlList(listOf(np3)).last()
        controls = controls.filterNot { it.id == entry.id } + entry
        selectedControlId = entry.id
        statusText = "已导入「${entry.displayName}」，可用于处理照片"
    }

    /** Applies the selected control to the loaded photo and saves the result. */
    fun applyAndSave() {
        val bytes = sourceBytes
        if (bytes == null) {
            statusText = "请先选择一张照片"
            return
        }
        // The flag is set synchronously, before launch, so a second tap is rejected even before
        // the first coroutine starts.
        if (isProcessing) return
        isProcessing = true
        statusText = "正在处理…（大图可能需要几秒）"
        viewModelScope.launch {
            try {
                // bytes was captured before launch, but the control, exposure and filter are read
                // when this IO block runs.
                val result: AndroidPhotoProcessor.Outcome = withContext(Dispatchers.IO) {
                    processor.process(
                        bytes,
                        selectedName,
                        currentControl.control,
                        exposureCompensation,
                        if (isMonochrome) monochromeFilter else null,
                    )
                }
                lastResult = buildString {
                    append("已保存：${result.savedTo}\n")
                    append("输出 ${result.width}×${result.height}，")
                    append("耗时 ${result.elapsedMillis} ms\n")
                    append("原片：${result.sourceDescription}")
                    // A mean absolute difference below 0.002 adds a note that the output barely
                    // differs from the source.
                    if (result.meanAbsDifference < 0.002f) {
                        append("\n注意：画面变化很小，所选的校准本来就接近原片。")
                    }
                }
                statusText = "处理完成（${result.elapsedMillis} ms）"
                // Warnings are appended after the summary, one per line, each prefixed with a
                // reminder label.
                result.warnings.forEach { w -> lastResult += "\n提醒：$w" }
            } catch (t: Throwable) {
                statusText = "处理失败：${t.message ?: t.javaClass.simpleName}"
            } finally {
                // Running this in finally clears the flag after success and after failure alike.
                isProcessing = false
            }
        }
    }

    /**
     * The control, filter, exposure and isProcessing are left unchanged, and a running process
     * keeps its captured bytes.
     */
    fun clearSelection() {
        selectedUri = null
        selectedName = ""
        sourceBytes = null
        sourceInfo = "尚未选择照片"
        lastResult = ""
        statusText = "选择一张照片，再挑一个优化校准"
    }

    /**
     * For example, 2,621,440 gives "2.5 MB", 2048 gives "2 KB", and 1000 gives "1000 B".
     */
    private fun Long.humanSize(): String = when {
        this >= 1024 * 1024 -> "%.1f MB".format(this / 1024.0 / 1024.0)
        this >= 1024 -> "%.0f KB".format(this / 1024.0)
        else -> "$this B"
    }
}
