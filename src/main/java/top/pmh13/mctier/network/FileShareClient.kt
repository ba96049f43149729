package top.pmh13.mctier.network

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.RemoteFileInfo
import top.pmh13.mctier.data.RemoteShareEntry
import top.pmh13.mctier.data.SignalingEnvelope

// SCAFFOLD: owned by the files helper, to be replaced.
class FileShareClient(
    private val context: Context,
    private val state: MutableStateFlow<MctierUiState>,
    private val send: (SignalingEnvelope) -> Unit,
    private val scope: CoroutineScope,
) {
    fun handle(env: SignalingEnvelope) = Unit
    fun reset() = Unit
    fun refresh() = Unit
    fun download(context: Context, entry: RemoteShareEntry, filePath: String, fileName: String, password: String, onError: (Throwable) -> Unit) = Unit
    fun cancel(entry: RemoteShareEntry, file: RemoteFileInfo) = Unit
}
