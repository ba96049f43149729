/*
 * Shows the lobby's remote shares as tappable cards and, once one is tapped, a file browser for it
 * below them in the same lazy list. A LaunchedEffect keyed on the browsed share, the current path
 * and a reload counter fetches that folder through repository.files and keeps either the listing
 * or the failure in remembered state. The composition then shows one of three things: a lock,
 * loading or error line, or one row per file. Path, password and checked paths belong to the tab
 * and are reset whenever a share card is tapped. The bottom button starts one repository download
 * per checked path.
 */
package top.pmh13.mctier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FolderShared
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.RemoteFileInfo
import top.pmh13.mctier.data.RemoteShareEntry

// stands for "no share browsed", as BrowseEntryAction needs a non-null state
private val NoShare = RemoteShareEntry("", "", "", "", "")

/** The lobby's file shares, and a browser for the one tapped. */
@Composable
internal fun SharesTab(state: MctierUiState, repository: MctierRepository) {
    val context = LocalContext.current
    // Starts at the NoShare sentinel, so only the share cards show until one is tapped; every
    // check against it uses identity (===), not equality.
    val browsing = remember { mutableStateOf(NoShare) }
    val pathState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    // Holds full remote paths. It outlives moves between folders of one share, so files checked in
    // different folders can be downloaded together.
    val selectedPaths = remember { mutableStateListOf<String>() }
    val listing = remember { mutableStateOf<List<RemoteFileInfo>?>(null) }
    val failure = remember { mutableStateOf<Throwable?>(null) }
    // Only ever incremented. Bumping it restarts the effect below even when the share and the path
    // are unchanged.
    val reload = remember { mutableIntStateOf(0) }
    val entry = browsing.value
    // Recomputed on each composition. The password is not an effect key, so typing it does not
    // reload by itself; the user has to press reload, as the locked message says.
    val locked = entry.hasPassword && passwordState.value.isEmpty()
    // Keys change when the user opens a share, moves up or down a folder, or presses reload. Each
    // change cancels the running load and starts a new one.
    LaunchedEffect(entry, pathState.value, reload.intValue) {
        // Clearing both values first makes the tab show the loading, locked or error line until
        // this run finishes, instead of the previous folder's rows.
        listing.value = null
        failure.value = null
        // Nothing is fetched while no share is open or a password-protected share has no password
        // typed yet.
        if (entry === NoShare || locked) return@LaunchedEffect
        runCatching { repository.files.list(entry, pathState.value, passwordState.value) }
            .onSuccess { listing.value = it }
            .onFailure {
                // A change of key cancels the effect, and runCatching also catches that
                // CancellationException. Skipping it here keeps an abandoned load from being
                // reported as a failure. Any other error is both stored for the inline message and
                // passed to fail with the context.
                if (it !is CancellationException) withContext(Dispatchers.Main) { failure.value = it; fail(context, L("加载失败", "Could not load"), it) }
            }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header stays the first item whether or not a share is open.
        item { sharesHeader(repository) }
        if (state.remoteShares.isEmpty()) {
            item { Text(L("暂无共享，点刷新查看", "No shares; tap refresh"), color = textPrimary.copy(alpha = 0.5f)) }
        }
        // Tapping a card invokes the action built from this share and the browsing state. It then
        // clears the path, password and selection, so that nothing from a previously browsed share
        // carries over.
        items(state.remoteShares, key = { it.ShareIdSelector() }) { share ->
            val browse = BrowseEntryAction(share, browsing)
            SectionCard(
                modifier = Modifier.clickable { browse(); pathState.value = ""; passwordState.value = ""; selectedPaths.clear() },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.FolderShared, contentDescription = null, tint = dirtBrown)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(share.name, color = textPrimary, fontWeight = FontWeight.Bold)
                        Text(share.ownerName, color = textPrimary.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                    // Only password-protected shares get the lock icon, and that icon also carries
                    // the accessibility label.
                    if (share.hasPassword) Icon(Icons.Rounded.Lock, contentDescription = L("需要密码", "Password required"), tint = textPrimary)
                }
            }
        }
        // Ends the list builder early, so the browser items below are only emitted while a share
        // is open.
        if (entry === NoShare) return@LazyColumn
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Drops the last path segment. For example, "maps/sub" becomes "maps", and "maps"
                // becomes "" because it has no '/' and the fallback is empty. At the share root
                // this is a no-op.
                CircleIconButton(Icons.Rounded.ArrowUpward, L("上一级", "Up")) { pathState.value = pathState.value.substringBeforeLast('/', "") }
                Text(
                    entry.name + pathState.value.let { if (it.isEmpty()) "" else "/$it" },
                    color = textPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The increment changes an effect key, which forces a fresh listing with the
                // current password.
                CircleIconButton(Icons.Rounded.Refresh, L("重新加载", "Reload")) { reload.intValue++ }
                // Resetting to the sentinel hides the browser on the next composition. Path,
                // password and selection stay as they are until another card is tapped.
                CircleIconButton(Icons.Rounded.Close, L("关闭", "Close")) { browsing.value = NoShare }
            }
        }
        if (entry.hasPassword) {
            // The field is shown for protected shares even after the password is filled, so a
            // wrong one can be corrected.
            item { MctierField(passwordState.value, { passwordState.value = it }, L("共享密码", "Share password"), isPassword = true) }
        }
        val files = listing.value
        // When there is no listing, a locked share takes priority over a stored failure, and a
        // failure takes priority over loading.
        if (files == null) {
            val text = when {
                locked -> L("输入密码后重新加载", "Enter the password, then reload")
                // The error's message, when it has one, is appended after ": ". A "Wrong password"
                // error therefore reads "Could not load: Wrong password" in English.
                failure.value != null -> L("加载失败", "Could not load") + failure.value?.message?.let { ": $it" }.orEmpty()
                else -> L("加载中…", "Loading…")
            }
            item { Text(text, color = textPrimary) }
        } else {
            // The row key and the fileDownloads lookup share the "shareId|path" form, so each row
            // finds its own download progress.
            items(files, key = { "${entry.shareId}|${it.path}" }) { file ->
                RemoteBrowserRowContent(
                    file, state.fileDownloads["${entry.shareId}|${file.path}"], file.path in selectedPaths, selectedPaths,
                    entry, repository, context, pathState, passwordState,
                )
            }
        }
        item {
            // The label counts the checked paths, and the button is disabled when there are none.
            PrimaryButton(L("下载所选（${selectedPaths.size}）", "Download selected (${selectedPaths.size})"), enabled = selectedPaths.isNotEmpty()) {
                selectedPaths.forEach { path ->
                    repository.downloadFile(context, entry, path, path.substringAfterLast('/'), passwordState.value) {
                        fail(context, L("下载失败", "Download failed"), it)
                    }
                }
                // The selection is cleared as soon as the downloads are started, not when they
                // finish.
                selectedPaths.clear()
            }
        }
    }
}

/** A byte count as B, KB, MB or GB with one decimal. */
internal fun formatSize(bytes: Long): String = when {
    // Values below 1024, including negatives, print as whole bytes. For example, 1023 gives "1023
    // B".
    bytes < 1024 -> "$bytes B"
    // Each later branch divides by the unit size and rounds to one decimal using the default
    // locale. For example, 1536 gives "1.5 KB", and 4,194,304 (4 shl 20) gives "4.0 MB". All three
    // limits fit in Int, so the products do not overflow.
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / 1048576.0)
    else -> "%.1f GB".format(bytes / 1073741824.0)
}
