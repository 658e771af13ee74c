package com.valnotor.iptvtv.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * "Bring into view" behavior that scrolls the target so it's **centered** in
 * the visible area instead of scrolling just enough to fit.
 */
@OptIn(ExperimentalFoundationApi::class)
val centeredBringIntoView: BringIntoViewSpec = object : BringIntoViewSpec {
    // Damping ratio 1 is critically damped, so the scroll settles without overshoot.
    @Suppress("DEPRECATION")
    override val scrollAnimationSpec: AnimationSpec<Float> = spring(dampingRatio = 1.0f, stiffness = 260.0f)

    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // Offset 300, size 200, container 1000 gives -100, so the item starts at 400 with 400 free
        // on each side.
        return offset - (containerSize - size) / 2f
    }
}
