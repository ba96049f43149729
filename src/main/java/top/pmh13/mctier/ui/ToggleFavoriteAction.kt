/*
 * Toggles a player's favorite status in the repository, keyed by name rather than id, and toasts
 * the outcome.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.Player

/** 一键收藏 — 切换收藏状态, Toast 提示. */
internal class ToggleFavoriteAction(
  val repository: MctierRepository,
  val player: Player,
  val context: Context,
  val favorite: Boolean
) : () -> Unit {
  override fun invoke() {
    repository.toggleFavoritePlayer(player.name)
    // favorite holds the state before the toggle: true gives the unfavorited message, and false
    // gives the favorited one.
    Toast.makeText(
      context,
      if (favorite) L("已取消收藏 ${player.name}", "Unfavorited ${player.name}") else L(
        "已收藏队友 ${player.name}",
        "Favorited ${player.name}"
      ),
      Toast.LENGTH_SHORT
    ).show()
  }
}
