/*
 * Builds the Favorites button handler, which sets showFavorites to true so the favorites view can
 * open.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ShowFavoritesOnClick(showFavorites: MutableState<Boolean>): () -> Unit {
    return { showFavorites.value = true }
}
