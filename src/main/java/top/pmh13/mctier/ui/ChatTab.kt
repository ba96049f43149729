/*
 * Renders the lobby chat: a scrolling list of message bubbles, a reply banner, and a text box with
 * a send button. ChatTab holds the screen state (the reply target, the draft and the highlighted
 * message) and passes it to each ChatBubble. Each bubble shows text or a decoded image, opens an
 * action menu on long press, and can open a full-screen zoom view. jumpToReply scrolls to a quoted
 * message and highlights it. visibleChatContent strips invisible characters before text is shown,
 * and recallMessage turns the repository's recall result into a toast.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.RecallChatResult
import top.pmh13.mctier.data.ChatMessage

@Composable
internal fun ChatTab(state: MctierUiState, repository: MctierRepository) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Id of the message highlighted after a jump; null when none is highlighted.
    val highlighted = remember { mutableStateOf<String?>(null) }
    // The message being replied to; it is sent with the next message and cleared after a
    // successful send.
    val replyTo = remember { mutableStateOf<ChatMessage?>(null) }
    val text = remember { mutableStateOf("") }
    // Marks the repository as in the chat room while this tab is composed; the disposal result
    // comes from ChatTabDisposeEffect.
    DisposableEffect(repository) {
        repository.inChatRoom = true
        ChatTabDisposeEffect(repository)
    }
    val msgs = state.chatMessages
    // Keyed on the count, so the list jumps to the last message whenever one is added or removed,
    // but not when a message changes in place.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.scrollToItem(msgs.size - 1) }
    val jump = ChatTabJumpToReplyAction(state, ctx, scope, highlighted, listState)
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                msgs.size,
                key = ChatTabItemKeyLookup({ ChatTabMessageKey(it as ChatMessage) }, msgs),
                contentType = ChatTabItemContentTypeLookup(ChatTabNoContentType, msgs),
            ) { i ->
                val m = msgs[i]
                // A bubble counts as mine when its sender id equals my player id.
                ChatBubble(m, m.senderId == state.playerId, highlighted.value == m.id, repository, clipboard, ctx, replyTo, jump)
            }
        }
        replyTo.value?.let { r ->
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Image replies show a placeholder label instead of their content.
                Text(
                    L("回复 ${r.senderName}：", "Replying to ${r.senderName}: ") + if (r.type == "image") L("[图片]", "[Image]") else visibleChatContent(r.content),
                    Modifier.weight(1f), textPrimary, 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                CircleIconButton(Icons.Rounded.Close, L("取消回复", "Cancel reply")) { replyTo.value = null }
            }
        }
        Row(Modifier.background(Color.White).padding(8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text(L("说点什么…", "Say something...")) }, maxLines = 4)
            CircleIconButton(Icons.AutoMirrored.Rounded.Send, L("发送", "Send"), tint = grassGreen) {
                // A blank draft is not sent and stays in the box.
                if (text.value.isBlank()) return@CircleIconButton
                // A false result from sendChat is shown as a host mute; the draft is kept so it is
                // not lost.
                if (repository.sendChat(text.value, replyTo.value)) {
                    text.value = ""
                    replyTo.value = null
                } else {
                    Toast.makeText(ctx, L("你已被房主禁言", "You are muted by the host"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatBubble(
    m: ChatMessage, mine: Boolean, highlighted: Boolean, repository: MctierRepository, clipboard: ClipboardManager,
    ctx: Context, replyTo: MutableState<ChatMessage?>, jump: (ChatMessage) -> Unit,
) {
    val showActions = remember { mutableStateOf(false) }
    val showZoom = remember { mutableStateOf(false) }
    // Decoded once per base64 string. Bad base64, or bytes that are not an image, leave image
    // null, and the bubble then shows text.
    val image = remember(m.imageBase64) {
        m.imageBase64?.takeIf { m.type == "image" }?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(m.senderName, color = textPrimary.copy(alpha = 0.6f), fontSize = 11.sp)
        // A recalled message shows only the sender and a notice, with no content and no menu.
        if (m.recalled) return@Column Text(L("消息已撤回", "Message recalled"), color = textPrimary.copy(alpha = 0.5f), fontSize = 12.sp)
        Box {
            Column(
                Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (highlighted) Color(0xFFFFE58F) else if (mine) grassGreen.copy(alpha = 0.22f) else Color.White)
                    .combinedClickable(onClick = if (image != null) { { showZoom.value = true } } else ChatBubbleTextClick, onLongClick = { showActions.value = true })
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // Tapping the quote preview jumps to the quoted message.
                m.replyPreview?.let {
                    Text(
                        visibleChatContent(it), Modifier.clip(RoundedCornerShape(6.dp)).background(panelHigh).clickable { jump(m) }.padding(horizontal = 6.dp, vertical = 3.dp),
                        textPrimary.copy(alpha = 0.7f), 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                if (image != null) {
                    Image(image, L("图片", "Image"), Modifier.sizeIn(maxWidth = 200.dp, maxHeight = 200.dp))
                } else {
                    Text(visibleChatContent(m.content), color = textPrimary)
                }
            }
            // The menu opens on long press; Recall is offered only on my own messages.
            DropdownMenu(showActions.value, { showActions.value = false }) {
                DropdownMenuItem({ Text(L("复制", "Copy")) }, ChatBubbleCopyAction(clipboard, m, ctx, showActions))
                DropdownMenuItem({ Text(L("引用", "Quote")) }, ChatBubbleQuoteAction(ChatTabReplyAction(replyTo), m, showActions))
                DropdownMenuItem({ Text(L("删除", "Delete")) }, ChatBubbleDeleteAction(repository, m, showActions))
                if (mine) DropdownMenuItem({ Text(L("撤回", "Recall")) }, ChatBubbleRecallAction(showActions, repository, m, ctx))
            }
        }
    }
    // Full-screen image with pinch zoom and pan; a tap beside the image closes it.
    if (showZoom.value && image != null) Dialog(ChatBubbleZoomDismiss(showZoom), DialogProperties(usePlatformDefaultWidth = false)) {
        // Zoom and pan restart at scale 1 with no offset each time the dialog opens, because its
        // content leaves composition when it closes.
        val scale = remember { mutableStateOf(1f) }
        val offsetX = remember { mutableStateOf(0f) }
        val offsetY = remember { mutableStateOf(0f) }
        val transform = rememberTransformableState(ChatBubbleTransformGesture(scale, offsetX, offsetY))
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)).clickable(onClick = ChatBubbleZoomBackdropClick(showZoom)), Alignment.Center) {
            Image(
                image, L("图片", "Image"),
                Modifier.fillMaxWidth()
                    .graphicsLayer(scaleX = scale.value, scaleY = scale.value, translationX = offsetX.value, translationY = offsetY.value)
                    .transformable(transform).clickable(onClick = ChatBubbleZoomedImageClick),
            )
            TextButton(ChatBubbleSaveImageAction(repository, m, ctx), Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
                Text(L("保存到相册", "Save to gallery"), color = Color.White)
            }
        }
    }
}

/** Scrolls to the message [message] quotes and highlights it briefly; a toast when it is gone. */
internal fun jumpToReply(state: MctierUiState, context: Context, scope: CoroutineScope, highlightedMessageId: MutableState<String?>, listState: LazyListState, message: ChatMessage) {
    val id = message.replyToId
    // An original that is no longer in the list gives -1.
    val index = state.chatMessages.indexOfFirst { it.id == id }
    if (index < 0) {
        Toast.makeText(context, L("原消息已不存在", "The original message is gone"), Toast.LENGTH_SHORT).show()
        return
    }
    scope.launch {
        listState.animateScrollToItem(index)
        // The highlight is set after the scroll finishes, so it shows once the item is on screen.
        highlightedMessageId.value = id
        delay(1500)
        // Cleared after 1.5 s, but only if no later jump has replaced the highlight.
        if (highlightedMessageId.value == id) highlightedMessageId.value = null
    }
}

/** Trimmed, without control or invisible format characters (line breaks and emoji joiners stay). */
internal fun visibleChatContent(content: String): String = content.filter {
    // Example: "a", U+200B, "b", a tab, a newline and "c" gives "ab", newline, "c". The tab is an
    // ISO control and the zero-width space is a format character. Trim runs after the filter, so
    // kept line breaks at either end are still removed.
    it == '\n' || it == '\u200D' || !(Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt())
}.trim()

internal fun recallMessage(repository: MctierRepository, message: ChatMessage, context: Context) {
    // As an expression, the when must cover every result, so adding a new result needs a message
    // here.
    val text = when (repository.recallChat(message.id)) {
        RecallChatResult.Success -> L("已撤回", "Message recalled")
        RecallChatResult.Expired -> L("超过 2 分钟，无法撤回", "Too late: messages can only be recalled within 2 minutes")
        RecallChatResult.Unavailable -> L("该消息无法撤回", "This message can't be recalled")
    }
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
