/*
 * Opens the system details page for this app's package; the new-task flag allows a non-Activity
 * context, and any exception from startActivity is dropped without a message to the user.
 */
package top.pmh13.mctier.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Opens the app-specific settings page. */
internal class OpenAppSettingsAction(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}")
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        runCatching { ctx.startActivity(intent) }
    }
}
