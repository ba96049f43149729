package top.pmh13.mctier.ui

import androidx.compose.runtime.MutableState

/**
 * 密码输入框内容变化的Lambda函数
 * 当用户输入密码时触发，更新界面上显示的密码状态
 *
 * @param passwordState 密码输入框的界面状态
 */
internal fun onPasswordChange(passwordState: MutableState<String>): (String) -> Unit = {
    // 更新界面上密码输入框的当前值
    passwordState.value = it
}
