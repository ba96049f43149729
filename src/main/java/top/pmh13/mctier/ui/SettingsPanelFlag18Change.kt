package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

/**
 * Built from one settings value. Calling an older instance reverts any fields changed since then.
 */
internal class SettingsPanelFlag18Change(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
) : (Boolean) -> Unit {
    /**
     * Only flag18 changes. Every other field comes from the snapshot given at construction.
     */
    override fun invoke(b: Boolean) {
        onChange(settings.copy(flag18 = b))
    }
}
