package top.pmh13.mctier.ui

import top.pmh13.mctier.data.ScreenShareInfo

private typealias ScreenShareIdSelectorType = (ScreenShareInfo) -> Any

/**
 * Picks the share id, suitable as a stable list key across recompositions.
 */
internal val ScreenShareIdSelector: ScreenShareIdSelectorType = { it.id }
