/*
 * Builds a handler that raises showQr only when a lobby exists. The lobby is the one captured when
 * the handler was composed.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.pmh13.mctier.data.Lobby

@Composable
internal fun LobbyQrOnClick(lobby: Lobby?, showQr: MutableState<Boolean>): () -> Unit {
    return { if (lobby != null) showQr.value = true }
}
