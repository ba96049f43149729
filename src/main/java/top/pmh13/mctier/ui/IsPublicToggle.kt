/*
 * Switch callback that stores the new public-visibility value directly in the shared state,
 * without inverting it.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class IsPublicToggle(
    private val isPublicDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { isPublicDelegate.value = it }
}
