/*
 * Mute button handler that sets a player's volume to 0.0, or back to 1.0 when muted is true.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.Player

/** 一键静音 — 音量在 0.0 与 1.0 之间切换. */
internal class ToggleMuteAction(
  val repository: MctierRepository,
  val player: Player,
  val muted: Boolean
) : () -> Unit {
  override fun invoke() {
    repository.setPlayerVolume(player.id, if (muted) 1.0f else 0.0f)
  }
}
