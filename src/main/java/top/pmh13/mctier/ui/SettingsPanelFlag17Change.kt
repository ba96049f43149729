/*
 * Passes onChange a copy of the snapshot given at construction, with only flag17 set to b.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

internal class SettingsPanelFlag17Change(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        onChange(settings.copy(flag17 = b))
    }
}
