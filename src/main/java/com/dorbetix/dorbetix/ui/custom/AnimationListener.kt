/*
 * Adapts the four Animator listener events to plain lambdas.
 */
package com.dorbetix.dorbetix.ui.custom

import android.animation.Animator

/**
 * Only the end callback must be given; cancel, start and repeat default to no-ops, and each event
 * simply invokes its lambda, ignoring the animator.
 */
class AnimationListener(
    private var callbackEnd: () -> Unit,
    private var callbackCancel: () -> Unit = {},
    private var callbackStart: () -> Unit = {},
    private var callbackRepeat: () -> Unit = {}) : Animator.AnimatorListener {

	override fun onAnimationEnd(animation: Animator?) {
		callbackEnd()
	}

	override fun onAnimationCancel(animation: Animator?) {
		callbackCancel()
	}

	override fun onAnimationStart(animation: Animator?) {
		callbackStart()
	}

	override fun onAnimationRepeat(animation: Animator?) {
		callbackRepeat()
	}

}
