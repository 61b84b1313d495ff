/*
 * Adapts Animation.AnimationListener to a single end-of-animation callback, ignoring start and
 * repeat events; the default callback does nothing.
 */
package com.dorbetix.dorbetix.ui.main.onboarding

import android.view.animation.Animation

class SimpleAnimationListener(val animationEnd: () -> Unit = {}) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {

    }

    override fun onAnimationEnd(animation: Animation?) {
        animationEnd.invoke()
    }

    override fun onAnimationStart(animation: Animation?) {

    }
}
