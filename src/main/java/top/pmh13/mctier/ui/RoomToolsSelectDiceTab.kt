package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableIntState

/**
 * Click handler that switches the room tools tab to index 1.
 */
internal class RoomToolsSelectTabOne(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() = setRoomToolsTab(tab, 1)
}
