/*
 * Turns typed text into an mtu by keeping only its digits, so "1a4" gives 14.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

internal class SettingsPanelMtuChange(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // If no digits remain or the number overflows Int, the old mtu is kept.
        onChange(settings.copy(mtu = it.filter(Char::isDigit).toIntOrNull() ?: settings.mtu))
    }
}
