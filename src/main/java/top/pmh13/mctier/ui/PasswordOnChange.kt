/*
 * Builds the password change handler, which stores each new text exactly as typed, spaces
 * included.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordOnChange(password: MutableState<String>): (String) -> Unit {
    return { password.value = it }
}
