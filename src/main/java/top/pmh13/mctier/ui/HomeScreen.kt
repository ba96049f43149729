/*
 * Builds the home screen as a scrolling column whose items come from HomeLazyColumnContent, and
 * lays the recent, favorites, plaza and settings dialogs over it, each shown while its
 * MutableState flag is true. The join form (mode, lobby name, password, node and signaling
 * overrides) is owned by the caller and passed in as MutableState. A history pick, a plaza pick
 * and a scanned invite each write into that same form. The file also holds the scan/settings card,
 * the help and stats card, and a card that pings the chosen node every five seconds. At the end
 * are generators and validators for lobby names and passwords.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.AppClientVersion
import top.pmh13.mctier.data.DefaultEasyTierNode
import top.pmh13.mctier.data.Lobby
import top.pmh13.mctier.network.LobbyInviteCodec

@Composable
internal fun HomeScreen(
    state: MctierUiState,
    repository: MctierRepository,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    showSettings: MutableState<Boolean>,
    mode: MutableState<String>,
    joinNodeOverride: MutableState<String?>,
    joinSignalingOverride: MutableState<String?>,
    showFavorites: MutableState<Boolean>,
    showRecent: MutableState<Boolean>,
    showPlaza: MutableState<Boolean>,
    lobbyName: MutableState<String>,
    password: MutableState<String>,
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The content object is handed state.connecting as its own argument and the whole state as
    // well, plus every form state, so all list items read and write the same hoisted values.
    LazyColumn(
        Modifier.fillMaxSize().background(panelHigh),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = HomeLazyColumnContent(
            scanLauncher, showSettings, state.connecting, state, repository, mode, joinNodeOverride, joinSignalingOverride,
            ctx, clipboard, showFavorites, showRecent, showPlaza, lobbyName, password,
        ),
    )
    // Copies a saved or listed lobby into the join form without changing mode. A blank serverNode
    // is stored as null, meaning no node override, while signalingServer is copied as is.
    val fill = { l: Lobby ->
        lobbyName.value = l.name
        password.value = l.password
        joinNodeOverride.value = l.serverNode?.ifBlank { null }
        joinSignalingOverride.value = l.signalingServer
    }
    // Recent is ordered newest lastAt first and Favorites highest count first. sortedByDescending
    // is stable, so ties keep their order in state.history.
    if (showRecent.value) LobbyHistoryDialog(L("最近", "Recent"), state.history.sortedByDescending { it.lastAt }, fill) { showRecent.value = false }
    if (showFavorites.value) LobbyHistoryDialog(L("常用", "Favorites"), state.history.sortedByDescending { it.count }, fill) { showFavorites.value = false }
    // A plaza pick builds a Lobby from name, password and node, fills the form through the same
    // lambda, then also switches mode to "join", which the history dialogs do not do.
    if (showPlaza.value) PlazaDialog(state, repository, { n, p, node -> fill(Lobby(n, p, node)); mode.value = "join" }) { showPlaza.value = false }
    // The dialogs are separate ifs, so more than one can show at once if several flags are true.
    if (showSettings.value) SettingsPanel(state, repository) { showSettings.value = false }
}

/** The scanner's result: a parsed invite fills the join form, anything else only toasts. */
internal fun applyScannedInvite(
    ctx: Context, text: String, mode: MutableState<String>, lobbyName: MutableState<String>, password: MutableState<String>,
    joinNodeOverride: MutableState<String?>, joinSignalingOverride: MutableState<String?>,
) {
    // A null result means the text was not an invite. In that case the form is left untouched and
    // only the second toast text is shown.
    val invite = LobbyInviteCodec.parse(text)
    if (invite != null) {
        mode.value = "join"
        lobbyName.value = invite.name
        password.value = invite.password
        // Unlike the fill lambda in HomeScreen, the invite's serverNode is copied without turning
        // a blank value into null.
        joinNodeOverride.value = invite.serverNode
        joinSignalingOverride.value = invite.signalingServer
    }
    // A toast appears in both cases, so every scan gives the user feedback.
    Toast.makeText(
        ctx,
        if (invite != null) L("已识别大厅信息", "Lobby info detected") else L("二维码中没有大厅信息", "No lobby info in this QR code"),
        Toast.LENGTH_SHORT,
    ).show()
}

@Composable
internal fun HomeVersionBadge() {
    Text("MCTier v$AppClientVersion", Modifier.fillMaxWidth(), grassGreen, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

@Composable
internal fun HomeScanCardContent(scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>, showSettings: MutableState<Boolean>) {
    SectionCard {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Asks only for QR codes, with no beep and an unlocked orientation. The scan result
            // comes back through the caller's launcher callback, not here.
            HomeActionButton(L("扫码加入", "Scan QR"), Icons.Rounded.QrCodeScanner, Modifier.weight(1f)) {
                scanLauncher.launch(
                    ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt(L("扫描大厅二维码", "Scan a lobby QR code"))
                        .setBeepEnabled(false).setOrientationLocked(false),
                )
            }
            HomeActionButton(L("设置", "Settings"), Icons.Rounded.Settings, Modifier.weight(1f)) { showSettings.value = true }
        }
    }
}

@Composable
internal fun HomeInfoCardContent(state: MctierUiState) {
    // Plain remember, so an open help dialog is closed again after the activity is recreated.
    val showHelp = remember { mutableStateOf(false) }
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("使用说明", "How to play"), color = textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // ShowHelpAction and HideHelpAction are both built over the same showHelp state, which
            // gates the dialog below.
            CircleIconButton(Icons.AutoMirrored.Rounded.HelpOutline, L("帮助", "Help"), onClick = ShowHelpAction(showHelp))
        }
        // Each error line appears only while its value is non-null.
        state.versionError?.let { Text(it, color = dangerRed, fontSize = 13.sp) }
        state.joinError?.let { Text(L("加入失败：$it", "Join failed: $it"), color = dangerRed, fontSize = 13.sp) }
        val s = state.stats
        // totalOnlineMs / 60_000 is integer division, so 119,999 ms shows as 1 minute.
        if (s.hasData) {
            Text(
                L("已加入 ${s.joinCount} 次 · 房主 ${s.hostCount} 次 · 在线 ${s.totalOnlineMs / 60_000} 分钟",
                    "Joined ${s.joinCount}× · hosted ${s.hostCount}× · online ${s.totalOnlineMs / 60_000} min"),
                color = textPrimary.copy(alpha = 0.6f), fontSize = 12.sp,
            )
        }
    }
    if (showHelp.value) {
        AlertDialog(
            onDismissRequest = HideHelpAction(showHelp),
            confirmButton = { TextButton(HideHelpAction(showHelp)) { Text(L("知道了", "Got it")) } },
            title = { Text(L("使用说明", "How to play")) },
            text = {
                Text(
                    L(
                        "1. 双方选择同一节点。\n2. 一人创建大厅，把名称和密码、链接或二维码发给好友。\n3. 好友在加入模式填入（或识别、扫码）后加入。\n4. 在游戏的局域网列表中找到对方的世界。",
                        "1. Both pick the same node.\n2. One creates a lobby and sends its name and password, link or QR code.\n3. The friend fills them in (or detects/scans) in Join mode and joins.\n4. Find the other's world in the game's LAN list.",
                    ),
                )
            },
        )
    }
}

@Composable
internal fun HomePingCardContent(state: MctierUiState) {
    val host = state.settings.nodeAddr.ifBlank { DefaultEasyTierNode }.substringAfter("://").substringBefore(':').substringBefore('/')
    // Three display states: -1 while the first probe runs, null for a timeout or failure,
    // otherwise milliseconds. Keying on host resets it to -1 when the node changes.
    var ms by remember(host) { mutableStateOf<Long?>(-1L) } // -1: first probe still running
    // Keyed on host, so a node change cancels the old loop and starts a new one. The loop runs
    // until the card leaves composition, and each round waits for the probe before the 5 s delay,
    // so rounds are at least 5 s apart.
    LaunchedEffect(host) {
        while (true) {
            ms = probeLatency(host)
            delay(5_000)
        }
    }
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("节点延迟", "Node latency"), color = textPrimary, modifier = Modifier.weight(1f))
            // -1 shows an ellipsis and null shows the timeout text. The colour is red only for
            // null, so the pending state is green.
            Text(
                when (val v = ms) { -1L -> "…"; null -> L("超时", "Timeout"); else -> "$v ms" },
                color = if (ms == null) dangerRed else grassGreen, fontWeight = FontWeight.Bold,
            )
        }
        Text(host, color = Color.Gray, fontSize = 11.sp)
    }
}

/**
 * A six-digit number from 100000 to 999999 inclusive, for example "MC482913". The result is always
 * 8 characters, inside isValidLobbyName's 4..32.
 */
internal fun randomLobbyName(): String = "MC" + (100000..999999).random()

/**
 * Six ASCII letters and four digits, shuffled into 10 characters. It always contains a letter and
 * a digit, so it always passes isValidLobbyPassword.
 */
internal fun randomLobbyPassword(): String =
    (List(6) { (('a'..'z') + ('A'..'Z')).random() } + List(4) { ('0'..'9').random() }).shuffled().joinToString("")

/**
 * Length is counted in UTF-16 chars and any characters are accepted.
 */
internal fun String.isValidLobbyName(): Boolean = length in 4..32

/**
 * The two lookaheads demand at least one ASCII letter and one digit. matches() covers the whole
 * string, so "abc12345" passes and "abcdefgh" or "abc-1234" fail. The Regex is compiled on every
 * call.
 */
internal fun String.isValidLobbyPassword(): Boolean = Regex("(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,32}").matches(this)
