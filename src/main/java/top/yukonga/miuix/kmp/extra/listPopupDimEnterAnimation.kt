/*
 * Raises the dim progress to 1f with the dim enter spec; the call suspends until the value arrives
 * or is interrupted.
 */
package top.yukonga.miuix.kmp.extra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import top.yukonga.miuix.kmp.basic.ListPopupDefaults

internal suspend fun listPopupDimEnterAnimation(dimProgress: Animatable<Float, AnimationVector1D>) {
    dimProgress.animateTo(1f, ListPopupDefaults.dimEnterAnimationSpec)
}
