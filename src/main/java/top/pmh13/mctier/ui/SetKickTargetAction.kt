/*
 * Stores the player's id and name as the kick target pair, replacing any earlier target.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState
import top.pmh13.mctier.data.Player

internal class SetKickTargetAction(
    private val player: Player,
    private val kickTarget: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() { kickTarget.value = player.id to player.name }
}
