/*
 * Selects the node address bound at construction by reporting a settings copy with only nodeAddr
 * changed.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

internal class SettingsPanelNodeChange(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
    private val nodeAddr: String,
) : () -> Unit {
    override fun invoke() {
        onChange(settings.copy(nodeAddr = nodeAddr))
    }
}
