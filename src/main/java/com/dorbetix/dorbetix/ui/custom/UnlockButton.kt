/*
 * A slide control moves a slider between the left edge (x = 0) and the right edge (endX), and the
 * unlock flag says which edge it rests at and which callback fires next. onTouch routes down, move
 * and up events to onDown, onMove and onUp, and also feeds them to a GestureDetector whose fast
 * flings can finish the slide early. When the slider reaches the opposite edge, by a drag past the
 * threshold or by a fling, onEdge fires onUnlock or onLock and flips the flag. alphas fades the
 * two labels by slider position after each change.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrGone
import kotlinx.android.synthetic.main.unlock_button.view.*
import kotlin.math.abs

private const val THRESHOLD = 0.55
private const val DELTA = 0.1
private const val THRESHOLD_SPEED = 6000F

class UnlockButton : ConstraintLayout, View.OnTouchListener {

    /**
     * True means the slider rests at the left and a rightward slide unlocks; false means it rests
     * at endX and a leftward slide locks.
     */
    private var unlock = true
    /**
     * Set on down only when the touch starts on the slider; moves are ignored otherwise.
     */
    private var isDragging = false
    private var initialX = 0F
    private val detector: GestureDetector
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean =
            this@UnlockButton.onFling(velocityX)
    }

    /**
     * Both callbacks are no-ops by default; onEdge calls onUnlock when unlock was true and onLock
     * otherwise, then flips the flag.
     */
    var onUnlock = {}

    var onLock = {}

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.unlock_button, this, true)

        attrs?.let {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.UnlockButton, 0, 0)
            /**
             * Notifica si el btn se describira por default con el intento de bloquear o desbloquear
             */
            unlock = !attributes.getBoolean(R.styleable.UnlockButton_lock, false)
            attributes.recycle()
        }

        detector = GestureDetector(context, gestureListener)
        setOnTouchListener(this)
    }

    /**
     * The slider's x at the right edge; zero or negative until layout gives both views a width.
     */
    private val endX get() = width.toFloat() - slider.width
    private var isMeasured = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        /**
         * Esto es para ponerle la posicion inicial (initX) al boton
         */
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Runs once, at the first measure where endX is positive, so later measures do not snap a
        // dragged slider back to its resting edge.
        if (!isMeasured && endX > 0) {
            slider.x = if (unlock) 0f else endX
            alphas()
            isMeasured = true
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        backContent.isEnabled = enabled
        startTxt.isEnabled = enabled
        endTxt.isEnabled = enabled

        slider.visibleOrGone(enabled)

        // Enabling or disabling always drops any partial drag and puts the slider back on its
        // resting edge.
        slider.x = if (unlock) 0f else endX
        alphas()
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!isEnabled) return false
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onDown(event)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                onMove(event)
                true
            }
            MotionEvent.ACTION_UP -> {
                // If the detector reports the release as handled (onFling returned true), onUp's
                // threshold check is skipped; otherwise the slider settles by its position.
                if (isDragging && detector.onTouchEvent(event)) isDragging = false else onUp()
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                // Cancel returns the slider to its resting edge without firing any callback.
                slider.animate().x(if (unlock) 0F else endX).setListener(AnimationListener({ alphas() }))
                true
            }
            else -> false
        }
    }

    private fun onDown(event: MotionEvent) {
        // The bounds are strict, so a touch exactly on the slider's left or right border does not
        // start a drag.
        isDragging = event.x > slider.x && event.x < slider.x + slider.width
        detector.onTouchEvent(event)
    }

    private fun onMove(event: MotionEvent) {
        if (!isDragging) return
        if (detector.onTouchEvent(event)) return

        if (initialX == 0F) {
            initialX = slider.x
        }
        // chequear bordes
        val newPosition = event.x - (slider.width / 2)
        if (newPosition >= 0 && newPosition + slider.width <= width) {
            slider.x = newPosition
        }
        alphas()
    }

    private fun onUp() {
        isDragging = false
        // In unlock mode x must exceed 55% of the width, for example more than 220 on a 400-wide
        // view; in lock mode x must drop below 45%, which is under 180.
        val reachedEdge = if (unlock) slider.x > (width * THRESHOLD) else slider.x < (width * (1 - THRESHOLD))
        val dest = if (unlock) 0F else endX

        // the opposite edge from the resting position
        val wp = endX - dest

        // Below the threshold the slider springs back to rest with no callback. Past it, the
        // slider travels to the opposite edge and onEdge runs through the animation listener.
        if (!reachedEdge) {
            slider.animate().x(dest).setListener(
                AnimationListener({
                    alphas()
                })
            )
        } else {
            slider.animate().x(wp).setListener(
                AnimationListener({
                    onEdge()
                })
            )
        }
    }

    private fun onEdge() {
        alphas()

        if (unlock) {
            onUnlock();
            slider.setImageResource(R.drawable.ic_unlock_default_light)
        } else {
            onLock();
            slider.setImageResource(R.drawable.ic_lock_default_light)
        }

        // Flipping last makes the next slide go back the other way and fire the other callback.
        unlock = unlock.not()

    }

    private fun alphas() {
        // pos is 0 at the left edge and 1 at endX; it is NaN only as 0/0, before the view and
        // slider have widths.
        val pos = slider.x / (width - slider.width)
        // Before layout the labels follow the mode alone, and the label on the slider's resting
        // side is hidden.
        if (isEnabled && pos.isNaN() && unlock) {
            startTxt.alpha = 0F
            endTxt.alpha = 1F
        } else if (isEnabled && pos.isNaN() && unlock.not()) {
            startTxt.alpha = 1F
            endTxt.alpha = 0F
        } else if (isEnabled && pos < 0.5 - DELTA) {
            startTxt.alpha = pos * 2
            endTxt.alpha = 1F
        } else if (isEnabled && pos > 0.5 + DELTA) {
            startTxt.alpha = 1F
            endTxt.alpha = (1 - pos) * 2
        } else {
            startTxt.alpha = 1F
            endTxt.alpha = 1F
        }
    }

    private fun onFling(velocity: Float): Boolean {
        val absVelocity = abs(velocity)
        // Zero velocity yields NaN here, but then absVelocity fails the speed check and the fling
        // is not consumed.
        val signum = velocity / abs(velocity)

        // cuando hago fling mucho
        return when {
            // Above 6000 px/s to the right, only unlock mode animates. A fast fling in either
            // direction returns true even when the mode ignores it, which makes the release skip
            // onUp.
            absVelocity > THRESHOLD_SPEED && signum == 1F -> {
                if (unlock) {
                    slider.animate().x(endX).setListener(
                        AnimationListener({
                            onEdge()
                        })
                    )
                }
                true
            }
            absVelocity > THRESHOLD_SPEED && signum == -1F -> {
                if (!unlock) {
                    slider.animate().x(0F).setListener(
                        AnimationListener({
                            onEdge()
                        })
                    )
                }
                true
            }
            else -> false
        }
    }
}
