/*
 * Has the same target and spec as the alpha enter call, bringing alpha back to 1f from any partial
 * value such as 0.3.
 */
package top.yukonga.miuix.kmp.extra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import top.yukonga.miuix.kmp.basic.ListPopupDefaults

internal suspend fun listPopupResetAlphaEnterAnimation(alphaProgress: Animatable<Float, AnimationVector1D>) {
    alphaProgress.animateTo(1f, ListPopupDefaults.alphaEnterAnimationSpec)
}
