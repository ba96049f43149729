/*
 * Flips a player's mute state through the repository, then shows a short toast naming that player.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.Player

internal class MuteToggleAction(
    private val repository: MctierRepository,
    private val player: Player,
    private val muted: Boolean,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // muted is the state at construction time, so the request sends its opposite.
        repository.setPlayerMuted(player.id, !muted)
        Toast.makeText(
            ctx,
            L(if (muted) "已解除禁言 ${player.name}" else "已禁言 ${player.name}",
                if (muted) "Unmuted ${player.name}" else "Muted ${player.name}"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
