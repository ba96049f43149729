package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

/**
 * 密码保护开关的Lambda函数
 * 当用户切换密码保护开关时触发，更新界面状态
 *
 * @param requirePasswordState 密码保护开关的界面状态，true表示启用密码保护，false表示禁用
 */
internal fun onRequirePasswordChange(requirePasswordState: MutableState<Boolean>): (Boolean) -> Unit = {
    // 更新界面状态，设置密码保护开关的新状态
    requirePasswordState.value = it
}
