/*
 * Builds the join button's click handler, which passes the lobby name, the password and both
 * optional overrides to the repository's joinLobby.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.pmh13.mctier.MctierRepository

@Composable
internal fun CreateOrJoinOnClick(
    repository: MctierRepository,
    lobbyName: MutableState<String>,
    password: MutableState<String>,
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>
): () -> Unit {
    return {
        // Each value is read when the button is clicked rather than when the handler is composed,
        // so the latest edits reach joinLobby. Null overrides are passed through unchanged.
        repository.joinLobby(lobbyName.value, password.value, joinNodeOverride.value, joinSignalingOverride.value)
    }
}
