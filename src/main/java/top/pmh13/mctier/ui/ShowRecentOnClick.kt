/*
 * Builds the Recent button handler, which sets showRecent to true so that view can open.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ShowRecentOnClick(showRecent: MutableState<Boolean>): () -> Unit {
    return { showRecent.value = true }
}
