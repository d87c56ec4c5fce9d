package com.zalrebex.zangj.screens

import android.view.animation.Animation
import android.view.animation.RotateAnimation

/** Creates a 135-degree rotation around the view's center that stays at its end state. */
internal class RotateAnimationFactory private constructor() : () -> RotateAnimation {
    override fun invoke(): RotateAnimation = createRotateAnimation()

    fun createRotateAnimation(): RotateAnimation {
        // Pivots at half the view's own width and height, so it turns about its center.
        val anim = RotateAnimation(
            0f, 135f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 400L
        // Keeps the view at 135 degrees afterwards instead of snapping back.
        anim.fillAfter = true
        return anim
    }

    companion object {
        val instance: RotateAnimationFactory = RotateAnimationFactory()
    }
}
