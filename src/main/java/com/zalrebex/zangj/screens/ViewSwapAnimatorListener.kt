/*
 * Swaps the visibility of two views around an animation: when showing, the swap happens at start;
 * otherwise it is reversed at end, so the animated view stays visible for the whole run.
 */
package com.zalrebex.zangj.screens

import android.animation.Animator
import android.view.View

/** Shows one view and hides the other when a visibility animation starts or ends. */
class ViewSwapAnimatorListener(
    private val showing: Boolean,
    private val shownView: View?,
    private val hiddenView: View?
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        // Both views must be non-null here, or the !! throws.
        if (showing) {
            shownView!!.visibility = View.VISIBLE
            shownView.bringToFront()
            hiddenView!!.visibility = View.GONE
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        // Here shownView is hidden and hiddenView restored.
        if (!showing) {
            shownView!!.visibility = View.GONE
            hiddenView!!.visibility = View.VISIBLE
        }
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
