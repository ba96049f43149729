package top.pmh13.mctier.ui

/** No-op callback for plain (chat-less) rolls. */
internal object RoomToolsNoOpIntCallback : (Int) -> Unit {
    /**
     * Ignores the rolled value, so a roll only updates local state.
     */
    override fun invoke(it: Int) = Unit
}
