/*
 * Binds the coroutine scope, rolling flag, side count and result state to roomToolsRollThen, with
 * a result callback that does nothing.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Roll without posting to chat. */
internal class RoomToolsRollAction(
    private val scope: CoroutineScope,
    private val rolling: MutableState<Boolean>,
    private val diceSides: MutableIntState,
    private val dice: MutableIntState,
) : () -> Unit {
    /**
     * Same call as RoomToolsRollAndChat except for the final callback.
     */
    override fun invoke() = roomToolsRollThen(scope, rolling, diceSides, dice, RoomToolsNoOpIntCallback)
}
