/*
 * Renders one entry of a remote share listing as a row showing its name and either a folder label
 * or a formatted size. Folders navigate by writing their path into pathState. Files can be checked
 * into selectedPaths and downloaded or cancelled through the repository. The pct argument drives
 * download display: null means no active download, a non-negative value shows a percentage with a
 * determinate bar, and a negative value shows a "Downloading" label with an indeterminate bar.
 */
package top.pmh13.mctier.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.data.RemoteFileInfo
import top.pmh13.mctier.data.RemoteShareEntry

/**
 * The checkbox displays `selected` but writes only to `selectedPaths`, so the caller must derive
 * `selected` from that list for a toggle to become visible.
 */
@Composable
internal fun RemoteBrowserRowContent(
    file: RemoteFileInfo,
    pct: Int?,
    selected: Boolean,
    selectedPaths: SnapshotStateList<String>,
    entry: RemoteShareEntry,
    repository: MctierRepository,
    context: Context,
    pathState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!file.isDir) {
                // Only files get a checkbox, so folder paths never enter selectedPaths;
                // remember(file) rebuilds the callback when the row is reused for another file,
                // keeping the captured path current.
                Checkbox(
                    checked = selected,
                    onCheckedChange = remember(file) {
                        {
                            if (it) selectedPaths.add(file.path) else selectedPaths.remove(file.path)
                            // Ends the lambda with Unit so it returns Unit rather than the Boolean
                            // from add or remove.
                            Unit
                        }
                    },
                )
                Spacer(Modifier.width(4.dp))
            }
            Icon(
                imageVector = if (file.isDir) Icons.Rounded.Folder else Icons.Rounded.Description,
                contentDescription = null,
                tint = if (file.isDir) dirtBrown else grassGreen,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name column the leftover width, pushing the download controls
            // to the row's end; only folders are clickable, and a click replaces the browsed path
            // with the folder's own path.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (file.isDir) Modifier.clickable(
                            onClick = remember(file) {
                                { pathState.value = file.path }
                            },
                        ) else Modifier,
                    ),
            ) {
                Text(
                    file.name,
                    color = textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The second line shows a localized folder label for directories and the formatted
                // byte size for files.
                Text(
                    if (file.isDir) L("文件夹", "Folder") else formatSize(file.size),
                    color = textPrimary.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                )
            }
            if (!file.isDir) {
                // A non-null pct means this file has a download in progress, so a cancel button
                // and a progress label replace the download button.
                if (pct != null) {
                    IconButton(
                        onClick = remember(repository, entry, file, context) {
                            {
                                // The download to cancel is identified by the share entry together
                                // with the file.
                                repository.cancelFileDownload(entry, file)
                                Unit
                            }
                        },
                    ) {
                        Icon(Icons.Rounded.Close, contentDescription = L("取消", "Cancel"), tint = textPrimary)
                    }
                    // For example, pct 37 shows "37%", while -1 shows the localized "Downloading"
                    // text.
                    Text(
                        text = if (pct >= 0) "$pct%" else L("下载中", "Downloading"),
                        color = grassGreen,
                        fontSize = 12.sp,
                    )
                } else {
                    IconButton(
                        onClick = remember(repository, entry, file, context) {
                            {
                                // passwordState.value is read inside the lambda when the button is
                                // clicked, so the remembered callback still sends the password
                                // entered most recently even though passwordState is not a
                                // remember key; failures are reported through fail with a
                                // localized message.
                                repository.downloadFile(
                                    context = context,
                                    entry = entry,
                                    filePath = file.path,
                                    fileName = file.name,
                                    password = passwordState.value,
                                    onError = { e -> fail(context, L("下载失败", "Download failed"), e) },
                                )
                                Unit
                            }
                        },
                    ) {
                        Icon(
                            Icons.Rounded.Download,
                            contentDescription = L("下载", "Download"),
                            tint = grassGreen,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }
        // The bar sits below the row and spans its full width whenever a download is active.
        if (pct != null) {
            Spacer(Modifier.height(8.dp))
            // A negative percentage shows an indeterminate progress bar
            if (pct >= 0) {
                // The progress lambda is re-created when pct changes and maps the percentage to a
                // fraction, for example 45 becomes 0.45f.
                LinearProgressIndicator(
                    progress = remember<() -> Float>(pct) { { pct / 100f } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = grassGreen,
                    trackColor = panelHigh,
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = grassGreen,
                    trackColor = panelHigh,
                )
            }
        }
    }
}
