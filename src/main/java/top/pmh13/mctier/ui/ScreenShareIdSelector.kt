/*
 * Key function that identifies each screen share by its id field.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.ScreenShareInfo

internal val ScreenShareIdSelector: (ScreenShareInfo) -> Any = { it.id }
