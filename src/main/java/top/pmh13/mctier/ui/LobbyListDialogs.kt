/*
 * Shows lists of lobbies in dialogs: saved history as Recent or Favorites, and the public Lobby
 * Plaza. Both go through LobbyListDialog, an AlertDialog with a height-capped LazyColumn and a
 * Close button, and both draw entries with LobbyListRow, a clickable title-and-subtitle row.
 * History rows hand the stored Lobby to the caller and then close. The plaza starts a fetch on
 * opening and renders whatever state.publicLobbies holds.
 */
package top.pmh13.mctier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.data.LobbyRecord

/** Recent or Favorites: [records] in the order given; picking one fills the form and closes. */
@Composable
internal fun LobbyHistoryDialog(title: String, records: List<LobbyRecord>, onPick: (Lobby) -> Unit, onDismiss: () -> Unit) =
    LobbyListDialog(title, onDismiss) {
        // An empty list gets a placeholder item, and items(0) adds nothing after it.
        if (records.isEmpty()) item { Text(L("暂无记录", "Nothing here yet")) }
        items(records.size) { i ->
            val r = records[i]
            // onPick runs before onDismiss, so the form is filled before the dialog's flag is
            // cleared.
            LobbyListRow(r.lobby.name, L("加入 ${r.count} 次", "Joined ${r.count}×")) { onPick(r.lobby); onDismiss() }
        }
    }

/** The public lobbies, loaded each time the dialog opens (null while loading). */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun PlazaDialog(state: MctierUiState, repository: MctierRepository, onFill: (String, String, String) -> Unit, onDismiss: () -> Unit) {
    // LaunchedEffect(Unit) runs once each time the dialog enters composition, so every opening
    // refetches. The result is read back through state.publicLobbies, not returned here.
    LaunchedEffect(Unit) { FetchPublicLobbiesAction(repository)() }
    val list = state.publicLobbies
    LobbyListDialog(L("大厅广场", "Lobby Plaza"), onDismiss) {
        // null means loading, empty means no lobbies, otherwise rows. Lazy keys must be unique
        // within the list, or Compose throws.
        when {
            list == null -> item { CircularProgressIndicator(color = grassGreen) }
            list.isEmpty() -> item { Text(L("暂无公开大厅", "No public lobbies")) }
            // A null key falls back to the item's position.
            else -> items(
                list.size,
                key = PlazaItemKeyAt(PlazaNullKey, list) as (Int) -> Any,
                contentType = PlazaItemContentTypeAt(PlazaNullKey, list),
            ) { i ->
                val l = list[i]
                // The subtitle is count/max with ∞ when maxPlayers is null, plus " · description"
                // when not blank. For example, playerCount 3, maxPlayers null and a blank
                // description give "3/∞ players".
                LobbyListRow(
                    LobbyLabel(l),
                    L("${l.playerCount}/${l.maxPlayers ?: "∞"} 人", "${l.playerCount}/${l.maxPlayers ?: "∞"} players") +
                        if (l.description.isBlank()) "" else " · ${l.description}",
                    FillLobbyAction(onFill, l, onDismiss),
                )
            }
        }
    }
}

/**
 * The list is capped at 420 dp so long lists scroll inside the dialog. An outside tap and Close
 * both call onDismiss.
 */
@Composable
private fun LobbyListDialog(title: String, onDismiss: () -> Unit, content: LazyListScope.() -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onDismiss) { Text(L("关闭", "Close")) } },
    title = { Text(title) },
    text = { LazyColumn(Modifier.heightIn(max = 420.dp), content = content) },
)

/**
 * clickable comes before padding, so the 10 dp vertical padding is part of the touch target.
 */
@Composable
private fun LobbyListRow(title: String, sub: String, onClick: () -> Unit) =
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Text(title, color = textPrimary, fontWeight = FontWeight.Medium)
        Text(sub, color = textPrimary.copy(alpha = 0.5f), fontSize = 12.sp)
    }
