/*
 * Adapts an Animator listener to one callback that runs when an animation ends; start, repeat and
 * cancel events are ignored.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.animation.Animator

class AnimationEndListener(val callback: () -> (Unit)) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {}

    override fun onAnimationCancel(animation: Animator?) {}

    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {
        callback.invoke()
    }
}
