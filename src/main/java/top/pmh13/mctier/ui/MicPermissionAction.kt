/*
 * Microphone-enable action that first reads the current RECORD_AUDIO grant from the system. Only
 * when the permission is granted does it hide the help prompt, start VoiceForegroundService and
 * switch the microphone on. Without the permission, it either asks again through the supplied
 * launcher or opens the app's system settings page with a long toast, and it leaves the UI and
 * repository state unchanged.
 */
package top.pmh13.mctier.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.service.VoiceForegroundService

/**
 * Checks the *real* system microphone grant, then turns the voice link on.
 */
internal class MicPermissionAction(
    private val ctx: Context,
    private val state: MctierUiState,
    private val repository: MctierRepository,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showMicPermissionHelpDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val granted = ContextCompat
                .checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (!granted) {
        // If Android still allows a permission request, ask again in-app.
        // After repeated denials it stops asking; the only way back is the
        // system app-permission page, where the user must allow the
        // microphone manually and then return here.
        var current: Context = ctx
        var activity: Activity? = null
        // Unwraps ContextWrapper layers until an Activity is found; a non-Activity context, such
        // as the application context, leaves activity null and so forces the settings-page branch.
        while (current is ContextWrapper) {
            if (current is Activity) {
                activity = current
                break
            }
            current = current.baseContext
        }
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after a permanent denial, so both of those cases lead to the settings page here.
        val canRequestAgain = activity != null &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.RECORD_AUDIO
                )
        if (canRequestAgain) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            // FLAG_ACTIVITY_NEW_TASK lets this start succeed even when ctx is not an Activity.
            val appSettings = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${ctx.packageName}")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            // runCatching drops any failure to open the page, so the toast below is still shown.
            runCatching { ctx.startActivity(appSettings) }
            Toast.makeText(
                ctx,
                L("系统已记住拒绝，请在权限页允许麦克风；返回后再点“重新检测权限”",
                  "Android remembered the denial. Allow microphone access, " +
                      "return, then check again"),
                Toast.LENGTH_LONG
            ).show()
        }
            return
        }
        // This point is reached only with a granted permission, so the help prompt is hidden
        // before voice starts.
        showMicPermissionHelpDelegate.value = false
        VoiceForegroundService.start(ctx)
        // The microphone is toggled only while micEnabled is false, so tapping again after the mic
        // is already on does not call toggleMic a second time.
        if (!state.micEnabled) repository.toggleMic()
        Toast.makeText(ctx, L("已检测到麦克风权限，语音已开启", "Microphone permission detected; voice is on"),
            Toast.LENGTH_SHORT).show()
    }
}
