package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableIntState

/**
 * Click handler that switches the room tools tab to index 2.
 */
internal class RoomToolsSelectTabTwo(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() = setRoomToolsTab(tab, 2)
}
