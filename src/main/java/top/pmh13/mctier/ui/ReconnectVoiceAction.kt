/*
 * Click handler that asks the repository to reconnect voice with one player, by id, then shows a
 * short toast naming that player.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.Player

/** 重连语音 — 请求重连该玩家的语音, Toast 提示. */
internal class ReconnectVoiceAction(
  val repository: MctierRepository,
  val player: Player,
  val context: Context
) : () -> Unit {
  override fun invoke() {
    repository.reconnectPlayerVoice(player.id)
    // The toast is shown right after the call, without checking its outcome.
    Toast.makeText(
      context,
      L("正在重连与 ${player.name} 的语音…", "Reconnecting voice with ${player.name}..."),
      Toast.LENGTH_SHORT
    ).show()
  }
}
