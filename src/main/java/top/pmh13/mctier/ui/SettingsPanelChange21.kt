package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

internal class SettingsPanelChange21(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
) : (Boolean) -> Unit {
    /**
     * Sets flag21, not flag18. Every other field comes from the construction snapshot.
     */
    override fun invoke(b: Boolean) {
        onChange(settings.copy(flag21 = b))
    }
}
