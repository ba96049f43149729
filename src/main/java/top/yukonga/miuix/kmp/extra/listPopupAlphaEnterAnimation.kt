/*
 * Fades the alpha progress up to a fully opaque 1f, suspending the caller until the animation ends
 * or is cancelled.
 */
package top.yukonga.miuix.kmp.extra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import top.yukonga.miuix.kmp.basic.ListPopupDefaults

internal suspend fun listPopupAlphaEnterAnimation(alphaProgress: Animatable<Float, AnimationVector1D>) {
    alphaProgress.animateTo(1f, ListPopupDefaults.alphaEnterAnimationSpec)
}
