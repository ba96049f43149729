/*
 * Builds the Plaza button handler, which sets showPlaza to true so that view can open.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ShowPlazaOnClick(showPlaza: MutableState<Boolean>): () -> Unit {
    return { showPlaza.value = true }
}
