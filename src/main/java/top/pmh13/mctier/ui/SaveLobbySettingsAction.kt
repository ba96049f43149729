/*
 * Save handler that sends the edited player limit, visibility and description to the repository,
 * passes the lobby's current password back unchanged, and then shows a short toast.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

internal class SaveLobbySettingsAction(
    private val state: MctierUiState,
    private val repository: MctierRepository,
    private val ctx: Context,
    private val maxTextDelegate: MutableState<String>,
    private val isPublicDelegate: MutableState<Boolean>,
    private val descriptionDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This is null when there is no lobby or when the lobby has no password.
        val keepPw = state.lobby?.password
        // Empty, zero or out-of-range text gives null; for example "0" becomes null and "12"
        // becomes 12.
        val maxInt = maxTextDelegate.value.toIntOrNull()?.takeIf { it > 0 }
        repository.setLobbyOptions(maxInt, isPublicDelegate.value, descriptionDelegate.value, keepPw)
        Toast.makeText(ctx, L("大厅设置已保存", "Lobby settings saved"), Toast.LENGTH_SHORT).show()
    }
}
