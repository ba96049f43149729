package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

internal class SettingsPanelChange22(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
) : (Boolean) -> Unit {
    /**
     * Sets flag18, not flag21. Every other field comes from the construction snapshot.
     */
    override fun invoke(b: Boolean) {
        onChange(settings.copy(flag18 = b))
    }
}
