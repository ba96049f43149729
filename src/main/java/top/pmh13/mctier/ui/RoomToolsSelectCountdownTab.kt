/*
 * Click handler that writes 2 into the shared tab state.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableIntState

internal class RoomToolsSelectCountdownTab(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() { tab.intValue = 2 }
}
