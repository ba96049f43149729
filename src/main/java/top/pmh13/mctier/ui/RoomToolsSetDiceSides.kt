/*
 * Click handler bound to one side count s; each click writes s into the shared diceSides state.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableIntState

internal class RoomToolsSetDiceSides(
    private val s: Int,
    private val diceSides: MutableIntState,
) : () -> Unit {
    override fun invoke() { diceSides.intValue = s }
}
