/*
 * Text-change callback that keeps at most three digits, so "1a23b4" becomes "123".
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class RoomToolsMinutesFilter(private val minutes: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { minutes.value = it.filter(Char::isDigit).take(3) }
}
