/*
 * Forwards each slider value unchanged to the repository as this player's volume, keyed by id.
 */
package top.pmh13.mctier.ui

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.Player

/** 音量滑条拖动 — 设置该玩家音量. */
internal class VolumeSliderChange(
  val repository: MctierRepository,
  val player: Player
) : (Float) -> Unit {
  override fun invoke(volume: Float) {
    repository.setPlayerVolume(player.id, volume)
  }
}
