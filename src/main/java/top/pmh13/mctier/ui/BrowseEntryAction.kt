/*
 * Builds a click handler that, when run, writes the given entry into the shared browsing state.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

import top.pmh13.mctier.data.RemoteShareEntry

internal fun BrowseEntryAction(
    entry: RemoteShareEntry,
    browsing: MutableState<RemoteShareEntry>
): () -> Unit = { browsing.value = entry }
