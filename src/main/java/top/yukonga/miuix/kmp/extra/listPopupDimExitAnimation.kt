/*
 * Lowers the dim progress to 0f with the dim exit spec, starting from whatever value it holds now,
 * e.g. from 0.6 down to 0.
 */
package top.yukonga.miuix.kmp.extra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import top.yukonga.miuix.kmp.basic.ListPopupDefaults

internal suspend fun listPopupDimExitAnimation(dimProgress: Animatable<Float, AnimationVector1D>) {
    dimProgress.animateTo(0f, ListPopupDefaults.dimExitAnimationSpec)
}
