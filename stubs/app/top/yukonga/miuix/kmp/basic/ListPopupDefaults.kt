// Stand-in for the miuix library's ListPopupDefaults (the library is not served here): just the
// five animation specs that top/yukonga/miuix/kmp/extra calls.
package top.yukonga.miuix.kmp.basic

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object ListPopupDefaults {
    val alphaEnterAnimationSpec: FiniteAnimationSpec<Float> = tween(150)
    val dimEnterAnimationSpec: FiniteAnimationSpec<Float> = tween(300)
    val dimExitAnimationSpec: FiniteAnimationSpec<Float> = tween(250)
    val fractionAnimationSpec: FiniteAnimationSpec<Float> = spring(dampingRatio = 0.82f, stiffness = 400f)
    val resetAnimationSpec: FiniteAnimationSpec<Float> = spring(dampingRatio = 1f, stiffness = 600f)
}
