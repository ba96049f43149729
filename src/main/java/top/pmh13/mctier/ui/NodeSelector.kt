/*
 * Shows the node chooser: an anchor row with the current node, and a dropdown drawn in a
 * full-window popup so it can dim the screen and place the list under the anchor itself. expanded
 * records the user's wish to open or close. shown keeps the popup composed until the close
 * animation ends. A LaunchedEffect keyed on expanded drives three Animatables for alpha, dim and
 * vertical scale. Picking a row writes the node into settings, clears any one-off override and
 * closes the list.
 */
package top.pmh13.mctier.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.launch
import top.pmh13.mctier.MctierRepository
import top.pmh13.mctier.MctierUiState
import top.pmh13.mctier.data.BuiltinNodes
import top.pmh13.mctier.data.DefaultEasyTierNode
import top.yukonga.miuix.kmp.extra.listPopupAlphaEnterAnimation
import top.yukonga.miuix.kmp.extra.listPopupDimEnterAnimation
import top.yukonga.miuix.kmp.extra.listPopupDimExitAnimation
import top.yukonga.miuix.kmp.extra.listPopupFractionEnterAnimation
import top.yukonga.miuix.kmp.extra.listPopupFractionExitAnimation
import top.yukonga.miuix.kmp.extra.listPopupResetAlphaEnterAnimation
import top.yukonga.miuix.kmp.extra.listPopupResetDimEnterAnimation
import top.yukonga.miuix.kmp.extra.listPopupResetFractionAnimation

// The popup covers the window (for the dim) and places its list under the anchor itself.
private object WindowOrigin : PopupPositionProvider {
    /**
     * Always the window's top-left, so the popup's content can use window coordinates taken from
     * boundsInWindow.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset.Zero
}

/** The node for joins: a dropdown of built-in and custom nodes; a one-off [selectedOverrideId] shows as selected. */
@Composable
internal fun NodeSelector(state: MctierUiState, repository: MctierRepository, enabled: Boolean, selectedOverrideId: String?, onClearOverride: () -> Unit) {
    val s = state.settings
    // The one-off override wins, then the saved node, then the default when the saved node is
    // blank.
    val selected = selectedOverrideId ?: s.nodeAddr.ifBlank { DefaultEasyTierNode }
    // Built-in nodes keep their display name, while custom nodes use their address as name and
    // address.
    val listed = BuiltinNodes.map { it.name to it.addr } + s.customNodes.map { it to it }
    // An unlisted selection is appended with its address as its label. This keeps the first {}
    // lookup in the anchor row from throwing, for example for an override from an invite.
    val nodes = if (listed.any { it.second == selected }) listed else listed + (selected to selected)
    var expanded by remember { mutableStateOf(false) }
    // Stays true during the close animation, which is why it is separate from expanded.
    var shown by remember { mutableStateOf(false) }
    val alpha = remember { Animatable(0f) }
    val dim = remember { Animatable(0f) }
    val fraction = remember { Animatable(0f) }
    // The anchor's bounds in window pixels, updated on every layout, used to place and size the
    // list.
    var anchor by remember { mutableStateOf(Rect.Zero) }
    // Each change of expanded cancels the running effect and its animations and starts a new one.
    // On open, alpha and dim run in parallel while the effect waits for the scale animation.
    LaunchedEffect(expanded) {
        if (expanded) {
            // Still shown means a close was interrupted: return from where it stopped.
            if (shown) {
                launch { listPopupResetAlphaEnterAnimation(alpha) }
                launch { listPopupResetDimEnterAnimation(dim) }
                listPopupResetFractionAnimation(fraction)
            } else {
                // Set before the animations start, so the popup is composed while the values rise
                // from zero.
                shown = true
                launch { listPopupAlphaEnterAnimation(alpha) }
                launch { listPopupDimEnterAnimation(dim) }
                listPopupFractionEnterAnimation(fraction)
            }
        } else if (shown) {
            // On close, dim fades in parallel while the effect waits for the scale to shrink. Only
            // then is alpha snapped to 0 and the popup removed by clearing shown.
            launch { listPopupDimExitAnimation(dim) }
            listPopupFractionExitAnimation(fraction)
            alpha.snapTo(0f)
            shown = false
        }
    }
    // The clickable is disabled when enabled is false, so the list cannot open then.
    Row(
        Modifier.fillMaxWidth().onGloballyPositioned { anchor = it.boundsInWindow() }.clip(RoundedCornerShape(12.dp))
            .background(panelHigh).clickable(enabled) { expanded = true }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Dns, null, tint = grassGreen)
        Spacer(Modifier.width(10.dp))
        Text(nodes.first { it.second == selected }.first, color = textPrimary, modifier = Modifier.weight(1f))
        Icon(Icons.Rounded.ArrowDropDown, null, tint = textPrimary)
    }
    // focusable lets the popup take the back key, and its dismiss request only clears expanded, so
    // the close animation still plays.
    if (shown) Popup(WindowOrigin, { expanded = false }, PopupProperties(focusable = true)) {
        // The scrim's alpha is 0.3 × dim; for example, dim 0.5 gives 0.15. A tap on it closes the
        // list, with no ripple since its indication and interaction source are null.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f * dim.value)).clickable(null, null) { expanded = false }) {
            // The list is scaled vertically by fraction from its top edge, so it unfolds downward
            // from the anchor.
            Column(
                // Under the anchor, as wide as it, lifted when it would run off the window's bottom.
                Modifier.layout { m, c ->
                    val p = m.measure(c.copy(minWidth = anchor.width.toInt(), maxWidth = anchor.width.toInt()))
                    // The y is min(anchor bottom, window height − list height), floored at 0. With
                    // a 2000 px window, an anchor bottom at 1800 and a 400 px list, y is 1600, so
                    // the list rises over the anchor, and a list taller than the window starts at
                    // 0.
                    layout(c.maxWidth, c.maxHeight) { p.place(anchor.left.toInt(), minOf(anchor.bottom.toInt(), c.maxHeight - p.height).coerceAtLeast(0)) }
                }.graphicsLayer { this.alpha = alpha.value; scaleY = fraction.value; transformOrigin = TransformOrigin(0.5f, 0f) }
                    .clip(RoundedCornerShape(12.dp)).background(Color.White),
            ) {
                nodes.forEach { (name, addr) ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // Builds the change over the settings read in this composition and
                            // calls it at once, so the chosen address becomes the saved node.
                            SettingsPanelNodeChange(repository::updateSettings, s, addr)()
                            // The override is cleared so the new saved node is what shows as
                            // selected.
                            onClearOverride()
                            expanded = false
                        }.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(name, color = textPrimary)
                            Text(addr, color = textPrimary.copy(alpha = 0.5f), fontSize = 11.sp)
                        }
                        // The check marks every row whose address equals the selection, so a
                        // custom node that repeats a built-in address is marked twice.
                        if (addr == selected) Icon(Icons.Rounded.Check, null, tint = grassGreen)
                    }
                }
            }
        }
    }
}
