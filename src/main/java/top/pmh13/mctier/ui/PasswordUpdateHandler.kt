/*
 * Callback that writes each received string into the shared password state.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class PasswordUpdateHandler(private val pwd: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        pwd.value = it
    }
}
