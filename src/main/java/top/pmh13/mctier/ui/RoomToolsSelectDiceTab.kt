/*
 * Click handler that writes 1 into the shared tab state.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableIntState

internal class RoomToolsSelectDiceTab(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() { tab.intValue = 1 }
}
