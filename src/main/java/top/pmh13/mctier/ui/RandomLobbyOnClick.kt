/*
 * Builds the random lobby handler. It fills the name and password from randomLobbyName and
 * randomLobbyPassword, clears both overrides and confirms with a short toast.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RandomLobbyOnClick(
    ctx: Context,
    lobbyName: MutableState<String>,
    password: MutableState<String>,
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>
): () -> Unit {
    return {
        lobbyName.value = randomLobbyName()
        password.value = randomLobbyPassword()
        // Clearing here keeps overrides taken from an earlier invite from being applied to the new
        // random lobby.
        joinNodeOverride.value = null
        joinSignalingOverride.value = null
        Toast.makeText(ctx, L("已随机生成大厅名称和密码", "Random lobby name and password generated"), Toast.LENGTH_SHORT).show()
    }
}
