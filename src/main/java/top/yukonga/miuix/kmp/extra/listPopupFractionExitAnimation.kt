/*
 * Returns the fraction progress to 0f with the same spec the fraction enter call uses, so opening
 * and closing share one curve.
 */
package top.yukonga.miuix.kmp.extra

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import top.yukonga.miuix.kmp.basic.ListPopupDefaults

internal suspend fun listPopupFractionExitAnimation(fractionProgress: Animatable<Float, AnimationVector1D>) {
    fractionProgress.animateTo(0f, ListPopupDefaults.fractionAnimationSpec)
}
