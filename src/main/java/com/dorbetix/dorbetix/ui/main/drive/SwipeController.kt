/*
 * Drives a drag-to-reveal panel: touches on the attached view go to a GestureDetector, whose
 * scroll handler moves the container between a translation of minHeight (collapsed) and 0
 * (expanded), shows or hides expandableView, and tints mapFilter black. State moves through
 * Collapsed, Expanding, Expanded and Collapsing; lifting or cancelling the touch calls animate to
 * settle any in-between state, and a tap toggles it. minHeight comes from updateHeight, which init
 * runs once and which must run again if the expandable content changes size.
 */
package com.dorbetix.dorbetix.ui.main.drive

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.ReflectiveSlidingPanel
import kotlin.math.max
import kotlin.math.min

class SwipeController(private val expandableView: View,
                      private val slidingPanel: ReflectiveSlidingPanel,
                      private val container: ConstraintLayout,
                      private val mapFilter: View) : View.OnTouchListener {

    private enum class State {
        Expanded, Expanding, Collapsed, Collapsing
    }

    private var state: State = State.Collapsed
    /**
     * View-relative y of the last down event, compared with the up event to detect a tap.
     */
    private var startY  = 0f
    private var height  = 0f
    /**
     * Measured height of expandableView, used as the collapsed translation.
     */
    private var minHeight  = 0f
    /**
     * At full expansion the tint alpha is 255 * 0.3, which truncates to 76.
     */
    private val alpha = 0.3f
    private val colorDrawable = ColorDrawable()
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {

        var prevDelta = 0f
        var motionDownY = 0f

        // Offsetting the origin in a non-collapsed state makes translation start at 0: with
        // minHeight 200, motionDownY is rawY + 200, delta starts at -200, and minHeight + delta is
        // 0.
        override fun onDown(e: MotionEvent): Boolean {
            if (state == State.Collapsed) {
                // The sliding panel is re-enabled at each new gesture from collapsed, and onScroll
                // disables it once this drag takes over.
                slidingPanel.isEnabled = true
                motionDownY = e.rawY
                prevDelta = 0f
            } else {
                motionDownY = e.rawY + minHeight
                prevDelta = -minHeight
            }
            startY = e.y
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {

            val delta = e2.rawY - motionDownY
            val relativeDelta = delta - prevDelta

            // Dragging down while collapsed or up while expanded is left unhandled, so the return
            // value is false.
            if (state == State.Collapsed && relativeDelta > 0 || state == State.Expanded && relativeDelta <= 0) {
                return false
            }

            slidingPanel.isEnabled = false

            // Pushing the container down by minHeight as expandableView appears keeps the content
            // where it was until the drag moves it.
            if (state == State.Collapsed && relativeDelta <= 0) {
                state = State.Expanding
                container.translationY = minHeight
                visibleOrGone(expandableView, true)
            }
            else if (state == State.Expanded && relativeDelta > 0) { state = State.Collapsing }
            else if (state == State.Collapsing && relativeDelta <= 0) { state = State.Expanding }
            else if (state == State.Expanding && relativeDelta > 0) { state = State.Collapsing }

            // Clamped to [0, minHeight]; from collapsed with minHeight 200, a 50-pixel upward drag
            // gives delta -50 and translation 150.
            var translation = min(minHeight, max(0f, minHeight + delta))
            container.translationY = translation
            prevDelta = delta
            setBackgroundTint(translation)

            // At collapsed, translation returns to 0 because the gone view no longer takes up
            // space.
            if (translation == minHeight) {
                state = State.Collapsed
                container.translationY = 0f
                visibleOrGone(expandableView, false)
                container.requestLayout()
            } else if (translation == 0f) {
                state = State.Expanded
                visibleOrGone(expandableView, true)
            }
            return true
        }
    }
    private val gestureDetector = GestureDetector(container.context, gestureListener)

    init {
        visibleOrGone(expandableView, false)
        updateHeight()
    }

    /**
     * With minHeight 200 and translation 100, the alpha is 0.5 * 255 * 0.3 = 38.25, which becomes
     * 38.
     */
    private fun setBackgroundTint(translation: Float) {
        val color1 = ((minHeight - translation) / minHeight * 255 * alpha).toInt()
        val color = Color.argb(color1, 0, 0, 0)

        colorDrawable.color = color
        mapFilter.background = colorDrawable
    }

    /**
     * Jumps straight to expanded, without animation.
     */
    fun expand() {
        container.translationY = 0f
        visibleOrGone(expandableView, true)
        state = State.Expanded
        container.requestLayout()
        setBackgroundTint(0f)
    }

    /**
     * expandableView is shown for the measure pass so that it gets a height, then its old
     * visibility is restored; measure(0, 0) asks for unspecified size.
     */
    fun updateHeight() {
        val wasVisible = expandableView.visibility
        visibleOrGone(expandableView, true)
        container.measure(0, 0)
        height = container.measuredHeight.toFloat()
        minHeight = expandableView.measuredHeight.toFloat()
        expandableView.visibility = wasVisible
        container.requestLayout()
    }

    private fun animate() {
        val animation = container.animate()
        animation.withEndAction(object: Runnable {
            override fun run() {
                if (state == State.Collapsed) {
                    container.translationY = 0f
                    visibleOrGone(expandableView, false)
                } else {
                    visibleOrGone(expandableView, true)
                }
            }
        })

        var newTranslation: Float

        // A settled state has nothing to animate, so the end action is set but the animation is
        // not started.
        if (state == State.Expanded || state == State.Collapsed) {
            return
        } else if (state == State.Expanding) {
            newTranslation = 0f
            state = State.Expanded
        } else {
            newTranslation = minHeight
            state = State.Collapsed
        }

        // The tint is recomputed on every frame, so the shade follows the animated translation.
        animation.setUpdateListener(ValueAnimator.AnimatorUpdateListener {
            setBackgroundTint(container.translationY)
        })
        animation.translationY(newTranslation)
        animation.start()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // ACTION_UP is handled here and not passed to the detector; a tap switches a settled state
        // into a transition, and animate then completes it.
        if (event.action == MotionEvent.ACTION_UP) {
            if (isAClick(startY, event.y)) {
                v.performClick()
                if (state == State.Expanded) {
                    state = State.Collapsing
                } else if (state == State.Collapsed) {
                    state = State.Expanding
                    container.translationY = minHeight
                    visibleOrGone(expandableView, true)
                    container.requestLayout()
                }
            }
            animate()
            return true
        }
        // After a cancel, the event still goes on to the gesture detector.
        if (event.action == MotionEvent.ACTION_CANCEL) {
            animate()
        }
        return gestureDetector.onTouchEvent(event)
    }

    private fun isAClick(startY: Float, endY: Float): Boolean {
        // A vertical travel below 5 pixels between down and up counts as a tap.
        val differenceY = Math.abs(startY - endY)
        return differenceY < 5
    }

}
