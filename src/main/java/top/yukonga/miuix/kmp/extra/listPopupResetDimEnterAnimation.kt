/*
 * Mirrors the dim enter call, restoring the dim progress to 1f from its current value with the dim
 * enter spec.
 */
package top.yukonga.miuix.kmp.extra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import top.yukonga.miuix.kmp.basic.ListPopupDefaults

internal suspend fun listPopupResetDimEnterAnimation(dimProgress: Animatable<Float, AnimationVector1D>) {
    dimProgress.animateTo(1f, ListPopupDefaults.dimEnterAnimationSpec)
}
