/*
 * Supplies the home screen's lazy list body as a lambda that adds five items in a fixed order:
 * version badge, scan card, lobby form, info card and ping card. The caller owns every piece of
 * state and passes it in. The lambda only forwards that state to the item composables. Because the
 * same MutableState objects are shared, the form and the dialogs opened by its flags read and
 * write the same values.
 */
package top.pmh13.mctier.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

@Composable
internal fun HomeLazyColumnContent(
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    showSettings: MutableState<Boolean>,
    connecting: Boolean,
    state: MctierUiState,
    repository: MctierRepository,
    mode: MutableState<String>,
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>,
    ctx: Context,
    clipboard: ClipboardManager,
    showFavorites: MutableState<Boolean>,
    showRecent: MutableState<Boolean>,
    showPlaza: MutableState<Boolean>,
    lobbyName: MutableState<String>,
    password: MutableState<String>
): LazyListScope.() -> Unit {
    // The returned lambda runs in the caller's LazyListScope, and each item block is composed only
    // when the list shows it.
    return {
        item { HomeVersionBadge() }
        item { HomeScanCardContent(scanLauncher, showSettings) }
        // Only the lobby form is wrapped in SectionCard here. It receives every value the lobby
        // card needs.
        item { SectionCard { HomeScreenLobbyForm(connecting, state, repository, mode, joinNodeOverride, joinSignalingOverride, ctx, clipboard, showFavorites, showRecent, showPlaza, lobbyName, password) } }
        item { HomeInfoCardContent(state) }
        item { HomePingCardContent(state) }
    }
}
