/*
 * Renders one player row in a lazy list. It casts the item at the given index to Player, derives
 * role flags from the UI state, and passes them to PlayerRowContent inside a SectionCard with item
 * animation. transferTarget and kickTarget are passed through unchanged, so actions in the row can
 * set them.
 */
package top.pmh13.mctier.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.Player

internal class PlayersItemContent(
    private val items: List<Any>,
    private val state: MctierUiState,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val repository: MctierRepository,
    private val transferTarget: MutableState<Pair<String, String>?>,
    private val kickTarget: MutableState<Pair<String, String>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a Player.
        val player = items[index] as Player
        // With no host id in the state, no player is marked as host.
        val isHost = state.hostId != null && player.id == state.hostId
        val isMe = player.id == state.playerId
        // True only when a host id exists and equals the local player's id.
        val localIsHost = state.hostId != null && state.hostId == state.playerId
        // animateItem is a LazyItemScope member, so it is called inside with(scope).
        SectionCard(12.dp, with(scope) { Modifier.animateItem() }) {
            PlayerRowContent(
                isMe, state, player, localIsHost, isHost,
                clipboard, ctx, repository, transferTarget, kickTarget
            )
        }
    }
}
