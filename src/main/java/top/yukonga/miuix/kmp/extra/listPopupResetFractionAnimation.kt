/*
 * Restores the fraction progress to 1f with the reset spec, not the fraction spec that the enter
 * and exit calls use.
 */
package top.yukonga.miuix.kmp.extra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import top.yukonga.miuix.kmp.basic.ListPopupDefaults

internal suspend fun listPopupResetFractionAnimation(fractionProgress: Animatable<Float, AnimationVector1D>) {
    fractionProgress.animateTo(1f, ListPopupDefaults.resetAnimationSpec)
}
