/*
 * Disposable-effect body that only registers cleanup: when the effect leaves composition, it hides
 * GameHudOverlay and then clears its enabled flag.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object HudDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        scope.onDispose {
            GameHudOverlay.hide()
            GameHudOverlay.enabled = false
        }
}
