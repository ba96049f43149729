/*
 * Shared look and helpers for the Compose screens: the palette, the language switch, styled cards,
 * buttons, chips and fields, and a few platform helpers. L reads the device locale on every call
 * to pick between a Chinese and an English string. The widgets take their colors from the palette.
 * fail logs and toasts an error, and vibrate gives a short buzz. FeatureGate asks once per feature
 * for consent, keeps the answer in shared preferences, and then runs an action.
 */
package top.pmh13.mctier.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

val grassGreen = Color(0xFF5DA130)
val textPrimary = Color(0xFF1F2A1B)
val dangerRed = Color(0xFFD9363E)
val panelHigh = Color(0xFFE3E9DC)
val dirtBrown = Color(0xFF8B5A2B)

/** The app's language: English unless the device is set to Chinese. */
fun getAppLang(): String = if (Locale.getDefault().language == "zh") "zh" else "en"

/** Picks the Chinese or English text for the app's language. */
fun L(zh: String, en: String): String = if (getAppLang() == "zh") zh else en

/**
 * A full-width white card whose children stack with 8 dp gaps; padding sets the inner margin.
 */
@Composable
fun SectionCard(padding: Dp = 16.dp, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun CircleIconButton(icon: ImageVector, contentDescription: String, tint: Color = textPrimary, onClick: () -> Unit) {
    // The clip comes before the background, so the 40 dp fill is round.
    IconButton(onClick = onClick, modifier = Modifier.size(40.dp).clip(CircleShape).background(panelHigh)) {
        Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(20.dp))
    }
}

@Composable
fun HostActionChip(label: String, icon: ImageVector, danger: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Danger chips use the red and the others the green, both for the tinted fill and for the icon
    // and label.
    val color = if (danger) dangerRed else grassGreen
    Row(
        modifier.clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.14f)).clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(label, color = color, fontSize = 12.sp)
    }
}

@Composable
fun ToggleChip(label: String, selected: Boolean, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A selected chip shows white on green; an unselected one shows the primary text color on the
    // light panel.
    val fg = if (selected) Color.White else textPrimary
    Row(
        modifier.clip(RoundedCornerShape(12.dp)).background(if (selected) grassGreen else panelHigh).clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = fg)
    }
}

@Composable
fun HomeActionButton(label: String, icon: ImageVector, modifier: Modifier = Modifier, iconTint: Color = grassGreen, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(panelHigh).clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = iconTint)
        Spacer(Modifier.height(4.dp))
        Text(label, color = textPrimary, fontSize = 12.sp)
    }
}

@Composable
fun MctierField(value: String, onValueChange: (String) -> Unit, label: String, enabled: Boolean = true, isPassword: Boolean = false) {
    // Password fields mask the text; every field is single-line and full width.
    OutlinedTextField(
        value, onValueChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick, enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = grassGreen),
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) { Text(text) }
}

@Composable
fun switchColors(): SwitchColors = SwitchDefaults.colors(checkedTrackColor = grassGreen)

/** Logs the error and tells the user what failed. */
fun fail(context: Context, text: String, e: Throwable?) {
    // The full error and stack go to the log, while the toast shows only the text and the message.
    Log.w("MCTier", text, e)
    // Example: text "Connect failed" with an exception message "timeout" shows "Connect failed:
    // timeout". A null error, or a null message, shows the text alone.
    Toast.makeText(context, if (e?.message != null) "$text: ${e.message}" else text, Toast.LENGTH_LONG).show()
}

@Suppress("DEPRECATION")
fun Context.vibrate() {
    // Returns without vibrating when no Vibrator service is available.
    val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    // Both branches buzz for 30 ms; the one-shot effect is used from Build.VERSION_CODES.O on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE)) else v.vibrate(30)
}

/** A notice the user accepts once per feature; after that the action runs straight away. */
object FeatureGate {
    fun run(context: Context, key: String, title: String, action: () -> Unit) {
        // Acceptance is stored per key as "gate_" plus the key, so each feature asks only once.
        val prefs = context.getSharedPreferences("mctier", Context.MODE_PRIVATE)
        // Already accepted: the action runs now, with no dialog.
        if (prefs.getBoolean("gate_$key", false)) return action()
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(L("请仅在对方知情并同意时使用此功能，不要用于违法用途。", "Use this only with the other side's knowledge and consent, and never unlawfully."))
            .setPositiveButton(L("同意并继续", "Accept")) { _, _ ->
                prefs.edit().putBoolean("gate_$key", true).apply()
                // The flag is saved before the action runs. Cancel closes the dialog without
                // saving or running anything, so the next call asks again.
                action()
            }
            .setNegativeButton(L("取消", "Cancel"), null)
            .show()
    }
}
