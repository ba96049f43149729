package top.pmh13.mctier.ui

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.TodoItem

/** The game's "open to LAN" announcement: "[MOTD]world name[/MOTD][AD]port[/AD]". */
private val LanWorldAd = Regex("\\[MOTD](.*?)\\[/MOTD]\\[AD](\\d+)\\[/AD]")

@Composable
internal fun RoomToolsTab(state: MctierUiState, repository: MctierRepository) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val newTodo = remember { mutableStateOf("") }
    val minutes = remember { mutableStateOf("5") }
    val seconds = remember { mutableStateOf("") }
    val tab = remember { mutableIntStateOf(0) }
    val diceSides = remember { mutableIntStateOf(6) }
    val dice = remember { mutableIntStateOf(1) }
    val rolling = remember { mutableStateOf(false) }
    val dialog = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit, effect = HudDisposeEffect)
    val todos: List<Any?> = state.todos
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HomeActionButton(L("悬浮窗", "HUD"), Icons.Rounded.Layers, Modifier.weight(1f), onClick = RoomToolsToggleHud { GameHudOverlay.toggle(ctx, repository) })
                HomeActionButton(L("局域网世界", "Worlds"), Icons.Rounded.Public, Modifier.weight(1f), onClick = RoomToolsOpenWorlds { dialog.intValue = 1 })
                HomeActionButton(L("快速连接", "Connect"), Icons.Rounded.Lan, Modifier.weight(1f), onClick = RoomToolsOpenQuickConnect { dialog.intValue = 2 })
                HomeActionButton(L("诊断", "Diagnose"), Icons.Rounded.NetworkCheck, Modifier.weight(1f), onClick = RoomToolsOpenDiagnostic { dialog.intValue = 3 })
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ToggleChip(L("待办", "To-dos"), tab.intValue == 0, Icons.Rounded.Checklist, Modifier.weight(1f)) { tab.intValue = 0 }
                ToggleChip(L("骰子", "Dice"), tab.intValue == 1, Icons.Rounded.Casino, Modifier.weight(1f), RoomToolsSelectDiceTab(tab))
                ToggleChip(L("倒计时", "Timer"), tab.intValue == 2, Icons.Rounded.Timer, Modifier.weight(1f), RoomToolsSelectCountdownTab(tab))
            }
        }
        when (tab.intValue) {
            0 -> {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { MctierField(newTodo.value, RoomToolsNewTodoChanged(newTodo), L("新待办", "New to-do")) }
                        CircleIconButton(Icons.Rounded.Add, L("添加", "Add"), onClick = RoomToolsAddTodo(repository, newTodo))
                    }
                }
                @Suppress("UNCHECKED_CAST")
                items(
                    todos.size,
                    key = RoomToolsItemKeyAt({ RoomToolsTodoKey(it as TodoItem) }, todos) as (Int) -> Any,
                    contentType = RoomToolsItemKeyAt(RoomToolsDefaultItemKey, todos),
                ) { i ->
                    val t = todos[i] as TodoItem
                    Row(Modifier.animateItem().clickable(onClick = RoomToolsToggleTodo(repository, t)), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(t.done, null)
                        Text(t.text, Modifier.weight(1f), textPrimary, textDecoration = if (t.done) TextDecoration.LineThrough else null)
                        CircleIconButton(Icons.Rounded.Delete, L("删除", "Delete"), onClick = RoomToolsRemoveTodo(repository, t))
                    }
                }
                if (state.todos.any { it.done }) item { TextButton(RoomToolsClearDoneTodos(repository)) { Text(L("清除已完成", "Clear done")) } }
            }
            1 -> item {
                SectionCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(4, 6, 8, 12, 20).forEach { FilterChip(diceSides.intValue == it, RoomToolsSetDiceSides(it, diceSides), { Text("d$it") }) }
                    }
                    Text("${dice.intValue}", Modifier.align(Alignment.CenterHorizontally), grassGreen, 64.sp, fontWeight = FontWeight.Bold)
                    PrimaryButton(L("掷骰子", "Roll"), !rolling.value, RoomToolsRollAction(scope, rolling, diceSides, dice))
                    PrimaryButton(L("掷骰子并发到聊天", "Roll and post to chat"), !rolling.value, RoomToolsRollAndChat(repository, state, diceSides, scope, rolling, dice))
                }
            }
            else -> item {
                SectionCard {
                    val end = state.countdownEndsAt
                    if (end == null) {
                        MctierField(minutes.value, RoomToolsMinutesFilter(minutes), L("分钟", "Minutes"))
                        MctierField(seconds.value, RoomToolsSecondsFilter(seconds), L("秒", "Seconds"))
                        PrimaryButton(L("开始倒计时", "Start countdown"), onClick = RoomToolsStartCountdown(repository, minutes, seconds))
                    } else {
                        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                        LaunchedEffect(end) {
                            while (true) {
                                now = System.currentTimeMillis()
                                delay(250)
                            }
                        }
                        val left = ((end - now + 999) / 1000).coerceAtLeast(0)
                        Text("%02d:%02d".format(left / 60, left % 60), Modifier.align(Alignment.CenterHorizontally), grassGreen, 48.sp, fontWeight = FontWeight.Bold)
                        PrimaryButton(L("停止", "Stop"), onClick = RoomToolsStopCountdown(repository))
                    }
                }
            }
        }
    }
    val close = { dialog.intValue = 0 }
    when (dialog.intValue) {
        1 -> WorldsDialog(close)
        // The host's virtual address, to type into the game's direct connection.
        2 -> ToolDialog(L("快速连接", "Quick connect"), close) {
            val ip = if (state.hostId == state.playerId) state.myVirtualIp else state.players.find { it.id == state.hostId }?.virtualIp
            Text(L("在游戏「多人游戏 → 直接连接」中输入房主地址：", "Enter the host's address in the game's Direct Connection:"))
            Text(ip ?: L("等待中…", "Waiting..."), color = grassGreen, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (ip != null) TextButton(CopyIpAction(clipboard, ip, ctx)) { Text(L("复制", "Copy")) }
        }
        3 -> ToolDialog(L("连接诊断", "Diagnostics"), close) {
            Text(L("节点：", "Node: ") + (state.nodeInUse ?: "-"))
            Text(L("我的虚拟 IP：", "My virtual IP: ") + (state.myVirtualIp ?: "-"))
            state.players.filter { it.id != state.playerId }.forEach { p ->
                val lat = state.playerLatencies[p.id]
                val type = state.playerConnTypes[p.id]
                Text(
                    "${p.name}: " + (if (lat == null) "-" else if (lat < 0) L("超时", "Timeout") else "${lat}ms") +
                        L(" · 丢包 ", " · loss ") + "${state.playerLossRates[p.id] ?: 0}% · " +
                        (if (type == null) "-" else if (type == "p2p") "P2P" else L("中继", "Relay")),
                    fontSize = 13.sp,
                )
            }
        }
    }
}

@Composable
private fun ToolDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) = AlertDialog(
    onDismiss,
    confirmButton = { TextButton(onDismiss) { Text(L("关闭", "Close")) } },
    title = { Text(title) },
    text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp), content = content) },
)

/** Worlds the game announces on the virtual LAN while the dialog is open. */
@Composable
private fun WorldsDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val worlds = remember { mutableStateMapOf<String, String>() }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            runCatching {
                MulticastSocket(4445).use { s ->
                    @Suppress("DEPRECATION")
                    s.joinGroup(InetAddress.getByName("224.0.2.60"))
                    s.soTimeout = 1000
                    val buf = ByteArray(1024)
                    while (isActive) {
                        val p = DatagramPacket(buf, buf.size)
                        try { s.receive(p) } catch (_: SocketTimeoutException) { continue }
                        val m = LanWorldAd.find(String(p.data, 0, p.length)) ?: continue
                        worlds["${p.address.hostAddress}:${m.groupValues[2]}"] = m.groupValues[1]
                    }
                }
            }
        }
    }
    ToolDialog(L("局域网世界", "LAN worlds"), onDismiss) {
        if (worlds.isEmpty()) Text(L("正在寻找游戏中「对局域网开放」的世界…", "Looking for worlds opened to LAN..."))
        // A tap copies the world's address.
        worlds.forEach { (addr, name) -> TextButton(CopyIpAction(clipboard, addr, ctx)) { Text("$name  $addr") } }
    }
}

/** Shows a few random faces, then puts the final 1..sides value into [dice] and hands it to [then]. */
internal fun roomToolsRollThen(scope: CoroutineScope, rolling: MutableState<Boolean>, diceSides: MutableIntState, dice: MutableIntState, then: (Int) -> Unit) {
    if (rolling.value) return
    rolling.value = true
    scope.launch {
        repeat(6) {
            dice.intValue = (1..diceSides.intValue).random()
            delay(70)
        }
        val value = (1..diceSides.intValue).random()
        dice.intValue = value
        rolling.value = false
        then(value)
    }
}


/** A small always-on-top text over the game listing each player's latency. */
internal object GameHudOverlay {
    var enabled = false
    private var view: TextView? = null
    private var job: Job? = null

    fun toggle(ctx: Context, repository: MctierRepository) {
        if (enabled) {
            hide()
            enabled = false
        } else if (!Settings.canDrawOverlays(ctx)) {
            Toast.makeText(ctx, L("请允许 MCTier 显示在其他应用上层", "Allow MCTier to display over other apps"), Toast.LENGTH_LONG).show()
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            enabled = true
            show(ctx.applicationContext, repository)
        }
    }

    private fun show(ctx: Context, repository: MctierRepository) {
        val tv = TextView(ctx).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0x99000000.toInt())
            textSize = 12f
            setPadding(16, 8, 16, 8)
        }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START; x = 16; y = 96 }
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(tv, lp)
        view = tv
        val latCache = ConcurrentHashMap<String, Long>()
        job = CoroutineScope(Dispatchers.Main).launch {
            launch { probeLatencies(repository, latCache) }
            while (isActive) {
                val u = repository.state.value
                tv.text = u.players.filter { it.id != u.playerId }
                    .joinToString("\n") { p -> "${p.name}  " + (latCache[p.id]?.let { "${it}ms" } ?: "--") }
                    .ifEmpty { L("暂无其他玩家", "No other players") }
                delay(1_000)
            }
        }
    }

    fun hide() {
        job?.cancel()
        job = null
        view?.let { v -> (v.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) }
        view = null
    }
}
