/*
 * Click handler that runs roomToolsRollThen with the same scope and states as the plain roll, but
 * passes a RoomToolsSendRollChat callback as the last argument.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

internal class RoomToolsRollAndChat(
    private val repository: MctierRepository,
    private val state: MctierUiState,
    private val diceSides: MutableIntState,
    private val scope: CoroutineScope,
    private val rolling: MutableState<Boolean>,
    private val dice: MutableIntState,
) : () -> Unit {
    /**
     * The chat callback reads diceSides when it runs, so its message shows the side count held at
     * that moment.
     */
    override fun invoke() =
        roomToolsRollThen(scope, rolling, diceSides, dice, RoomToolsSendRollChat(repository, state, diceSides))
}
