/*
 * Renders the players tab header row: a bold title followed by a rounded green badge that counts
 * online players, with the player limit appended when the state has one.
 */
package top.pmh13.mctier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.pmh13.mctier.MctierUiState

/**
 * 玩家 tab 标题项:"在线玩家" 加粗 + 右侧角标显示 人数/上限.
 */
@Composable
internal fun LazyItemScope.PlayersTabSummaryItem(state: MctierUiState) {
  val size = state.players.size
  // The limit is appended only when maxPlayers is non-null: 3 players with maxPlayers 10 gives
  // "3/10", and with null just "3".
  val text = "${size}${if(state.maxPlayers != null){"/${state.maxPlayers}"}else{""}}"
  Row(
    modifier = Modifier.padding(vertical = 2.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = L("在线玩家", "Online Players"),
      color = textPrimary,
      fontWeight = FontWeight.Bold,
    )
    // A fixed 8dp gap separates the title from the badge.
    Spacer(Modifier.width(8.dp))
    // Clipping before the background keeps the 18%-alpha green fill inside the 8dp rounded
    // corners, and the padding applied after it sizes the badge around the count text.
    Box(
      modifier = Modifier
        .clip(RoundedCornerShape(8.dp))
        .background(grassGreen.copy(alpha = 0.18f))
        .padding(horizontal = 8.dp, vertical = 2.dp),
      contentAlignment = Alignment.TopStart
    ) {
      Text(
        text = text,
        color = grassGreen,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}
