/*
 * Text-change callback that keeps at most two digits, so "5x90" becomes "59".
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class RoomToolsSecondsFilter(private val seconds: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { seconds.value = it.filter(Char::isDigit).take(2) }
}
