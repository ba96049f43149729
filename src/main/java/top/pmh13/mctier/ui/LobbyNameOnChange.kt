/*
 * Builds the lobby name change handler, which stores the new text and resets both join overrides
 * on every keystroke, so overrides set alongside an earlier name are not kept for the edited one.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LobbyNameOnChange(
    lobbyName: MutableState<String>,
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>
): (String) -> Unit {
    return {
        lobbyName.value = it
        joinNodeOverride.value = null
        joinSignalingOverride.value = null
    }
}
