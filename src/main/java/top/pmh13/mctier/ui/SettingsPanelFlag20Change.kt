/*
 * Passes onChange a copy of the snapshot given at construction, with only flag20 set to b.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

internal class SettingsPanelFlag20Change(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        onChange(settings.copy(flag20 = b))
    }
}
