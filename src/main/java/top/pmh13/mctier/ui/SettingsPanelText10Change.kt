/*
 * Reports a snapshot copy with text10 replaced by the typed string, which is passed through
 * unfiltered.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

internal class SettingsPanelText10Change(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
) : (String) -> Unit {
    override fun invoke(it: String) {
        onChange(settings.copy(text10 = it))
    }
}
