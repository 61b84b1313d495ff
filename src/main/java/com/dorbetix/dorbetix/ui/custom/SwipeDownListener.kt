/*
 * Calls onSwipeDown when a downward fling is made on the view this listener is attached to; every
 * touch goes straight to a GestureDetector whose listener checks the fling.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

private const val SWIPE_DISTANCE_THRESHOLD = 100

private const val SWIPE_VELOCITY_THRESHOLD = 100

class SwipeDownListener(context: Context, private val onSwipeDown: () -> Unit) : View.OnTouchListener {
    private val gestureDetector: GestureDetector = GestureDetector(context, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Claiming the down event makes onTouch report it consumed, so the view keeps delivering
         * the moves and the up that the fling is detected from.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffY = e2.y - e1.y
            // A fling counts when it travels over 100 pixels downward and its vertical speed
            // exceeds 100; one from y 200 to y 350 passes, and any upward one fails diffY > 0.
            if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD && diffY > 0) {
                onSwipeDown.invoke()
                return true
            }

            return false
        }
    }
}
