/*
 * Sends a remote-control request to one player unless a session already exists, in which case it
 * only toasts that one is active.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.Player

/** 远程控制入口 — 无会话时经须知确认后申请, 有会话时提示已占用. */
internal class RemoteControlAction(
  val state: MctierUiState,
  val context: Context,
  val repository: MctierRepository,
  val player: Player
) : () -> Unit {
  override fun invoke() {
    // A non-null value in either of these two state fields counts as an active session.
    val sessionActive = state.remoteControllingPeer != null ||
      state.remoteControlActiveBy != null
    if (sessionActive) {
      Toast.makeText(
        context,
        L("已有进行中的远程控制会话", "A remote control session is already active"),
        Toast.LENGTH_SHORT
      ).show()
      return
    }
    // The request and its confirmation toast sit in the block handed to FeatureGate.run under the
    // key "remote", so they happen only when that call runs the block.
    FeatureGate.run(context, "remote", L("远程控制须知", "Remote Control Notice")) {
      repository.requestRemoteControl(player.id, player.name)
      Toast.makeText(
        context,
        L(
          "已发送远程控制请求，等待对方接受…",
          "Request sent, waiting for the other side to accept..."
        ),
        Toast.LENGTH_SHORT
      ).show()
    }
  }
}
