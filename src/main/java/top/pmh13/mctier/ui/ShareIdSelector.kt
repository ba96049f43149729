/*
 * Exposes an entry's shareId as an untyped Any value.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.RemoteShareEntry

internal fun RemoteShareEntry.ShareIdSelector(): Any = shareId
