/*
 * Stores the player's id and name as the transfer target pair, overwriting any earlier value.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState
import top.pmh13.mctier.data.Player

internal class SetTransferTargetAction(
    private val player: Player,
    private val transferTarget: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() { transferTarget.value = player.id to player.name }
}
