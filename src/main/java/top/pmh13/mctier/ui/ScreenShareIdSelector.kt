package top.pmh13.mctier.ui

import top.pmh13.mctier.data.ScreenShareInfo

private typealias ScreenShareIdSelector = (ScreenShareInfo) -> Any

/**
 * Picks the share id, suitable as a stable list key across recompositions.
 */
private val ScreenShareIdSelector: ScreenShareIdSelector = { it.id }
