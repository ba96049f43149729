/*
 * Callback that asks the repository to stop the countdown.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository

internal class RoomToolsStopCountdown(private val repository: MctierRepository) : () -> Unit {
    override fun invoke() = repository.stopCountdown()
}
