/*
 * Removes all whitespace from typed text and reports the result as the new name, but only if it is
 * short enough.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.data.UserSettings

internal class SettingsPanelNameChange(
    private val onChange: (UserSettings) -> Unit,
    private val settings: UserSettings,
) : (String) -> Unit {
    override fun invoke(string: String) {
        // 移除所有空白字元（空格、換行、Tab 等）
        val name = Regex("\\s+").replace(string, "")

        // 名稱最多 8 個字元，超過時不更新
        if (name.length <= 8) {
            // For example, "a b c" becomes "abc" and is sent; a longer result is ignored, not cut.
            onChange(
                settings.copy(
                    name = name,
                )
            )
        }
    }
}
