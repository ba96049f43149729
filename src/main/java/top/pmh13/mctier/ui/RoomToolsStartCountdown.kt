/*
 * Combines the minutes and seconds fields into a total number of seconds and starts a countdown
 * only when that total is positive.
 */
package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState
import top.pmh13.mctier.MctierRepository

internal class RoomToolsStartCountdown(
    private val repository: MctierRepository,
    private val minutes: MutableState<String>,
    private val seconds: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Empty or non-numeric fields count as 0, so "2" and "30" give 150.
        val total = (minutes.value.toIntOrNull() ?: 0) * 60 +
            (seconds.value.toIntOrNull() ?: 0)
        // A total of zero skips the repository call.
        if (total > 0) repository.startCountdown(total)
    }
}
