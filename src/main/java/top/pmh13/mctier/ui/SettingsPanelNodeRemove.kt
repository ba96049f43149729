/*
 * Asks the repository to drop the custom node whose address was bound at construction.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository

internal class SettingsPanelNodeRemove(
    private val repository: MctierRepository,
    private val nodeAddr: String,
) : () -> Unit {
    override fun invoke() {
        repository.removeCustomNode(nodeAddr)
    }
}
