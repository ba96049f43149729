package top.pmh13.mctier.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.ChatMessage

// SCAFFOLD: owned by the lobby helper, to be replaced.
@Composable
internal fun LobbyScreen(
    state: MctierUiState,
    repository: MctierRepository,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicPermissionHelp: MutableState<Boolean>,
    mpLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requireSharePassword: MutableState<Boolean>,
    sharePassword: MutableState<String>,
) = Unit

internal fun jumpToReply(state: MctierUiState, context: Context, scope: CoroutineScope, highlightedMessageId: MutableState<String?>, listState: LazyListState, message: ChatMessage) = Unit
internal fun visibleChatContent(content: String): String = content
internal fun recallMessage(repository: MctierRepository, message: ChatMessage, context: Context) = Unit
internal fun roomToolsRollThen(scope: CoroutineScope, rolling: MutableState<Boolean>, diceSides: MutableIntState, dice: MutableIntState, then: (Int) -> Unit) = Unit
internal fun roomToolsNewTodo(s: MutableState<String>) = s.value
internal fun setRoomToolsNewTodo(s: MutableState<String>, v: String) { s.value = v }
internal fun roomToolsMinutes(s: MutableState<String>) = s.value
internal fun setRoomToolsMinutes(s: MutableState<String>, v: String) { s.value = v }
internal fun roomToolsSeconds(s: MutableState<String>) = s.value
internal fun setRoomToolsSeconds(s: MutableState<String>, v: String) { s.value = v }
internal fun setRoomToolsTab(s: MutableIntState, v: Int) { s.intValue = v }
internal fun roomToolsDiceSides(s: MutableIntState) = s.intValue
internal fun setRoomToolsDiceSides(s: MutableIntState, v: Int) { s.intValue = v }

internal object GameHudOverlay {
    var enabled = false
    fun hide() = Unit
}
