/*
 * Builds the click handler that sets both join overrides back to null, so the next join uses
 * neither override.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ClearJoinOverridesOnClick(
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>
): () -> Unit {
    return {
        joinNodeOverride.value = null
        joinSignalingOverride.value = null
    }
}
