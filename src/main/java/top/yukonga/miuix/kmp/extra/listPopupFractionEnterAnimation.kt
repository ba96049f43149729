/*
 * Drives the fraction progress to 1f; another animateTo call on the same Animatable cancels this
 * one partway through.
 */
package top.yukonga.miuix.kmp.extra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import top.yukonga.miuix.kmp.basic.ListPopupDefaults

internal suspend fun listPopupFractionEnterAnimation(fractionProgress: Animatable<Float, AnimationVector1D>) {
    fractionProgress.animateTo(1f, ListPopupDefaults.fractionAnimationSpec)
}
