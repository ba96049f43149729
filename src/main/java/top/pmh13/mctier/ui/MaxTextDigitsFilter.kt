/*
 * Text callback that keeps only digit characters, so "a1b2" is stored as "12" and "-5" as "5".
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

internal class MaxTextDigitsFilter(
    private val maxTextDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) { maxTextDelegate.value = v.filter { it.isDigit() } }
}
