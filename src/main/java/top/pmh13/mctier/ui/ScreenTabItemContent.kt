/*
 * Draws the screen-sharing card of a lazy list and switches between two states by iAmSharing.
 * While sharing, it finds this player's own entry in state.screenShares and offers a local preview
 * and a red stop button. Otherwise it shows a password switch, an optional password field and a
 * share button. The caller owns the two password MutableState objects, and the remembered
 * callbacks change them, so their values outlive recomposition of this item.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState

@Composable
internal fun LazyItemScope.ScreenTabItemContent(
    iAmSharing: Boolean,
    state: MctierUiState,
    repository: MctierRepository,
    context: Context,
    mpLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requirePassword: MutableState<Boolean>,
    password: MutableState<String>,
) {
    SectionCard {
        Text(
            text = L("屏幕共享", "Screen Sharing"),
            color = textPrimary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))

        if (iAmSharing) {
            // ── 状态：已在共享中 ────────────────────────────────────────────
            Text(
                text = L("你正在共享自己的屏幕", "You are sharing your screen"),
                color = grassGreen,
            )
            Spacer(Modifier.height(12.dp))

            // 找到自己的 share 条目
            val myShare = state.screenShares.first { it.playerId == state.playerId }

            // Keyed on repository and myShare, the preview callback is rebuilt whenever the share
            // entry changes, so it does not keep an outdated entry.
            val onShowLocalPreview = remember(
                repository,
                myShare,
            ) {
                viewScreen(repository, myShare)
            }
            PrimaryButton(
                text = L("查看本地预览", "View local preview"),
                onClick = onShowLocalPreview
            )
            Spacer(Modifier.height(8.dp))
            // Only the repository is captured, so one callback serves as long as the repository
            // stays the same.
            val onStopSharingClick = remember(repository) {
                onStopCaptureScreen(repository)
            }
            Button(
                onClick = onStopSharingClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = dangerRed),
                shape = RoundedCornerShape(12.dp)
            ) {
                StopSharingButtonLabel()
            }
        } else {
            // ── 状态：尚未共享 ────────────────────────────────────────────────
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L("需要观看密码", "Viewing password required"),
                    modifier = Modifier.weight(1f),
                    color = textPrimary.copy(alpha = .85f)
                )
                Switch(
                    checked = requirePassword.value,
                    onCheckedChange = remember { onRequirePasswordChange(requirePassword) },
                    colors = switchColors()
                )
            }
            // Turning the switch off only hides the field: password.value is not cleared here, so
            // the old text shows again when the switch is turned back on.
            if (requirePassword.value) {
                Spacer(Modifier.height(8.dp))
                MctierField(
                    value = password.value,
                    onValueChange = remember { onPasswordChange(password) },
                    label = L("观看密码", "Viewing password")
                )
            }

            Spacer(Modifier.height(14.dp))

            // Rebuilt when the context or the launcher changes, since both are handed to the
            // capture request.
            val shareButtonAction = remember(context, mpLauncher) {
                requestCaptureScreen(context, mpLauncher)
            }
            PrimaryButton(
                text = L("共享我的屏幕", "Share my screen"),
                onClick = shareButtonAction
            )
            Spacer(Modifier.height(6.dp))
        }
    }
}
