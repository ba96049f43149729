/*
 * Draws one player's entry in a room roster: an avatar that lights up while the player speaks, the
 * name with host and self tags, a tappable domain or IP line, and, for other players, a link
 * badge, a latency or loss badge, favourite, volume, voice-reconnect and remote buttons, a volume
 * slider and, for a host viewer, moderation chips. Per-player values come from `MctierUiState`
 * maps keyed by `player.id`, except favourites, which are keyed by `player.name`. Each click
 * handler is an action object built inside `remember`, keyed on the values it captures, so it is
 * rebuilt when any of those values change. There is no single root layout: the main Row, the
 * slider row and the host row are emitted as siblings, so the caller's container decides how they
 * stack.
 */
package top.pmh13.mctier.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.MilitaryTech
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SettingsRemote
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.R
import top.pmh13.mctier.data.Player

@Composable
fun PlayerRowContent(
    isMe: Boolean, state: MctierUiState, player: Player, iAmHost: Boolean,
    isHost: Boolean, clipboard: ClipboardManager, ctx: Context,
    repository: MctierRepository,
    transferTarget: MutableState<Pair<String, String>?>,
    kickTarget: MutableState<Pair<String, String>?>,
) {
    // Left to right: the avatar column, the flexible text column, then the fixed-width button
    // column for other players.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // 头像 + 连接类型标签
        // 头像圆：说话时变草绿色并加描边。
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(44.dp).clip(CircleShape)
                    .background(if (player.speaking) grassGreen else panelHigh)
                    .then(if (player.speaking)
                        Modifier.border(2.dp, grassGreen, CircleShape)
                    else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The badge shows the first character of the name in upper case, so "steve" shows
                // "S"; an empty name gives an empty badge.
                Text(player.name.take(1).uppercase(),
                    color = textPrimary, fontWeight = FontWeight.Bold)
            }
            // Your own row never shows a link badge, because the connection type describes the
            // link to another peer.
            if (!isMe) {
                // 连接类型: "p2p" 显示 P2P, 其余显示中继。
                val connType = state.playerConnTypes[player.id]
                // A missing or blank entry draws nothing, not even the spacer, so the avatar stays
                // compact until the type is known.
                if (!connType.isNullOrBlank()) {
                    Spacer(Modifier.height(3.dp))
                    // The match is exact and case-sensitive, so any other non-blank value,
                    // including "P2P", takes the relay branch.
                    val (ctLabel, ctColor) = if (connType == "p2p")
                        "P2P" to grassGreen
                    else
                        L("中继", "Relay") to Color(0xFFFA8C16)
                    Box(
                        Modifier.clip(RoundedCornerShape(4.dp))
                            .background(ctColor.copy(alpha = 0.18f))
                            .padding(horizontal = 5.dp, vertical = 0.dp),
                    ) {
                        Text(ctLabel, fontSize = 9.sp, color = ctColor, lineHeight = 12.sp)
                    }
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // `weight(1f)` lets this column take the width left between the avatar and the 90 dp
        // button column, so a long name is cut with an ellipsis instead of pushing the buttons off
        // the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    player.name,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The crown depends on the `isHost` argument, not on `player`, so the caller
                // decides who counts as host.
                if (isHost) {
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        painterResource(R.drawable.ic_crown),
                        contentDescription = L("房主", "Host"),
                        modifier = Modifier.size(17.dp),
                        tint = Color(0xFFFFD24A),
                    )
                }
                if (isMe) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .background(grassGreen.copy(alpha = 0.2f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    ) {
                        Text(L("我", "Me"), color = grassGreen, fontSize = 10.sp)
                    }
                }
            }
            // 域名优先展示;未拿到域名时回退 IP。
            // 点一下域名/IP 复制到剪贴板。
            val useDomain = player.useDomain && !player.virtualDomain.isNullOrBlank()
            val statusText = if (useDomain) {
                L("域名: ${player.virtualDomain}", "Domain: ${player.virtualDomain}")
            } else {
                // A null IP shows a waiting label, but `copyTarget` below stays empty, so that
                // placeholder text is never copied.
                val ip = player.virtualIp ?: L("等待中…", "Waiting...")
                "IP: $ip"
            }
            // The copy target follows the same choice as the displayed text, so what is copied
            // always matches the shown address. When the chosen value is null, the result is an
            // empty string.
            val copyTarget = (if (useDomain) player.virtualDomain else player.virtualIp).orEmpty()
            Column(horizontalAlignment = Alignment.Start) {
                // With a blank target the `clickable` modifier is disabled, so tapping a waiting
                // or missing address does nothing.
                val showCopy = copyTarget.isNotBlank()
                // The action is rebuilt only when the clipboard, the target string or the context
                // changes, so recompositions that keep the same address reuse it.
                val copyClick = remember(clipboard, copyTarget, ctx) {
                    CopyIpClickAction(clipboard, copyTarget, ctx)
                }
                Text(
                    statusText,
                    color = grassGreen.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    modifier = Modifier.clickable(enabled = showCopy, onClick = copyClick),
                )
                if (!isMe) {
                // 延迟: <100ms 绿 / <250ms 黄 / 更高橙;
                // 无有效延迟时显示 1-99% 的丢包率, 否则延迟为负显示超时。
                val latencyMs = state.playerLatencies[player.id]
                val lossRate = state.playerLossRates[player.id]
                // Trace of the chain: latency 80 shows green "80ms". Latency -1 with loss 40 shows
                // the loss badge, not a timeout. Latency -1 with loss 0 or 100 shows a timeout. A
                // null latency with no loss in 1..99 shows nothing.
                if (latencyMs != null && latencyMs >= 0) {
                    Spacer(Modifier.width(8.dp))
                    val (txt, color) = when {
                        // The bounds are exclusive: 99 ms is green, exactly 100 ms is yellow, and
                        // exactly 250 ms is orange.
                        latencyMs < 100 -> "${latencyMs}ms" to grassGreen
                        latencyMs < 250 -> "${latencyMs}ms" to Color(0xFFFFD24A)
                        else -> "${latencyMs}ms" to Color(0xFFFA8C16)
                    }
                    Box(
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .background(color.copy(alpha = 0.18f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    ) {
                        Text(txt, color = color, fontSize = 10.sp)
                    }
                } else if (lossRate != null && lossRate in 1..99) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .background(dangerRed.copy(alpha = 0.18f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    ) {
                        Text(L("丢包${lossRate}%", "Loss ${lossRate}%"), color = dangerRed, fontSize = 10.sp)
                    }
                } else if (latencyMs != null) {
                    // latencyMs < 0 视为超时
                    Spacer(Modifier.width(8.dp))
                    Box(
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .background(dangerRed.copy(alpha = 0.18f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    ) {
                        Text(L("超时", "Timeout"), color = dangerRed, fontSize = 10.sp)
                    }
                }
                }
            }
        }
        // 右侧按钮区: 收藏、静音、语音重连、远程控制
        if (!isMe) {
            // Favourites are matched on the display name, so two players sharing a name share the
            // star state.
            val isFav = state.favoritePlayers.contains(player.name)
            Column(
                modifier = Modifier.width(90.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // 行:星标 + 音量
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    val starIcon = if (isFav) Icons.Rounded.Star else Icons.Rounded.StarBorder
                    val starLabel = if (isFav) L("取消收藏队友", "Unfavorite") else L("收藏队友", "Favorite")
                    val starTint = if (isFav) Color(0xFFFFD24A) else textPrimary.copy(alpha = 0.85f)
                    // `isFav` is a key, so the toggle action is rebuilt after each change and
                    // always acts on the current state.
                    val favToggle = remember(repository, player, ctx, isFav) {
                        ToggleFavoriteAction(repository, player, ctx, isFav)
                    }
                    CircleIconButton(starIcon, starLabel, tint = starTint, onClick = favToggle)
                    // With no stored volume, 0.5 is assumed. The slider below uses the same
                    // default, so the button and the slider agree.
                    val curVol = state.playerVolumes[player.id] ?: 0.5f
                    // Only zero or below counts as muted, so 0.01 still shows the speaker icon and
                    // the "Mute player" label.
                    val isZero = curVol <= 0f
                    val volIcon = if (isZero) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp
                    val volLabel = if (isZero) L("取消静音", "Unmute") else L("禁音该玩家", "Mute player")
                    // `isZero` is a key, so the action is rebuilt whenever the slider crosses zero
                    // and the button always reflects the current mute state.
                    val volClick = remember(repository, player, isZero) {
                        ToggleMuteAction(repository, player, isZero)
                    }
                    CircleIconButton(volIcon, volLabel, onClick = volClick)
                }
                // 行:重连 + 远程
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    val reconnectDone = remember(repository, player, ctx) {
                        ReconnectVoiceAction(repository, player, ctx)
                    }
                    CircleIconButton(
                        Icons.Rounded.Refresh,
                        L("语音重连", "Reconnect voice"),
                        onClick = reconnectDone,
                    )
                    // The whole `state` is a key, so this action is rebuilt on every state change.
                    val remoteDone = remember(state, ctx, repository, player) {
                        RemoteControlAction(state, ctx, repository, player)
                    }
                    CircleIconButton(
                        Icons.Rounded.SettingsRemote,
                        L("远程控制对方设备", "Remote control this device"),
                        onClick = remoteDone,
                    )
                }
            }
        }
    }
    // 单玩家音量滑条
    if (!isMe) {
        // Read again here with the same 0.5 default because this block lies outside the Row where
        // `curVol` was declared.
        val vol = state.playerVolumes[player.id] ?: 0.5f
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.VolumeUp, contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textPrimary.copy(alpha = 0.5f))
            // Keyed only on `repository` and `player`, so one handler instance serves every drag
            // event for this player.
            val volChange = remember(repository, player) {
                VolumeSliderChange(repository, player)
            }
            // With `steps = 0` the slider is continuous across 0..1, and the displayed value
            // always comes from `state`.
            Slider(value = vol,
                onValueChange = volChange,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                valueRange = 0f..1f,
                steps = 0,
                colors = SliderDefaults.colors(
                    thumbColor = grassGreen,
                    activeTrackColor = grassGreen,
                    inactiveTrackColor = panelHigh,
                ))
            // The percentage is truncated, not rounded: 0.5 shows "50%", and 0.999 shows "99%".
            Text("${(vol * 100).toInt()}%", color = textPrimary.copy(alpha = 0.5f), fontSize = 11.sp)
        }
    }
    // Moderation chips appear only when the viewer is host and the row belongs to someone else, so
    // a host cannot mute, demote or kick themselves from here.
    if (iAmHost && !isMe) {
        // This is the host-side mute set keyed by id, separate from the local volume map used by
        // the speaker button above.
        val muted = state.mutedPlayers.contains(player.id)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            val muteLabel = if (muted) L("解除禁言", "Unmute") else L("禁言", "Mute")
            // `muted` is a key, so the chip label and its action switch together when the set
            // changes.
            val muteToggleDone = remember(repository, player, muted, ctx) {
                MuteToggleAction(repository, player, muted, ctx)
            }
            HostActionChip(
                muteLabel, Icons.Rounded.MicOff, false,
                modifier = Modifier.weight(1f),
                onClick = muteToggleDone,
            )
            // `transferTarget` is not a key, so the action keeps the state holder it received on
            // first composition until `player` changes.
            val makeHostDone = remember(player) {
                // Make Host does not act in the repository here. It hands the player and the
                // caller-owned state holder to the action, so whatever the action writes is
                // visible outside this row.
                SetTransferTargetAction(player, transferTarget)
            }
            HostActionChip(
                L("设为房主", "Make Host"), Icons.Rounded.MilitaryTech, false,
                modifier = Modifier.weight(1f),
                onClick = makeHostDone,
            )
            // Kick uses the same pattern with `kickTarget`, and it is the only chip that passes
            // `true` as the third argument.
            val kickDone = remember(player) {
                SetKickTargetAction(player, kickTarget)
            }
            HostActionChip(
                L("踢出", "Kick"), Icons.Rounded.Close, true,
                modifier = Modifier.weight(1f),
                onClick = kickDone,
            )
        }
    }
}
