/*
 * Callback that copies each new text value, unchanged, into the description state that
 * SaveLobbySettingsAction later reads.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class DescriptionChange(
    private val descriptionDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) { descriptionDelegate.value = v }
}
