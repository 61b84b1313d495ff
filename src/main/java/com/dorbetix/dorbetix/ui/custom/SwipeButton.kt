/*
 * Implements a two-way swipe control. A thumb view rests in the middle of an inflated layout, the
 * user drags it left or right, and releasing it far enough toward one side animates it to that
 * edge, runs the matching callback and springs it back. onTouch routes down, move, up and cancel
 * events to onDown, onMove and onUp, and move events also pass through a GestureDetector whose
 * fling callback can finish a swipe. The isDragging flag set in onDown gates both onMove and onUp,
 * and the left flag set in onUp or read in onFling decides which action onEdge runs.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dorbetix.dorbetix.R

/**
 * Fraction of the view width the thumb centre must pass to count as an edge release; with a width
 * of 1000, a centre above 700 selects the right side and one below 300 selects the left.
 */
private const val THRESHOLD = 0.7

private const val DELTA = 0.1

/**
 * Minimum absolute horizontal fling velocity, in the pixels per second GestureDetector reports,
 * for onFling to act.
 */
private const val THRESHOLD_SPEED = 6000F

class SwipeButton : ConstraintLayout, View.OnTouchListener {
    private val shake: Animation
    /**
     * Declared before the init block so it already exists when init hands it to the
     * GestureDetector, since property initializers and init blocks run in declaration order.
     */
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            return this@SwipeButton.onFling(velocityX)
        }
    }
    private val detector: GestureDetector

    private var isDragging: Boolean = false
    private var initialX: Float = 0.0f
    private var left: Boolean = true
    private var leftSliderDrawable: Drawable? = null
    private var rightSliderDrawable: Drawable? = null

    /**
     * Rightmost x the thumb travels to, leaving a quarter of the thumb width free at the right;
     * with a width of 1000 and a thumb 200 wide this is 750, and the resting middle position endX
     * / 2 is 375.
     */
    private val endX: Float
        get() = (width - (findViewById<ThumbBackground>(R.id.slider).width * 1.25)).toFloat()

    var leftAction: () -> Unit = { }
    var rightAction: () -> Unit = { }

    /**
     * The property leftAction already generates a JVM setter setLeftAction with the same
     * signature, so JvmName gives this function another JVM name to avoid the clash.
     */
    @JvmName("onLeftAction")
    fun setLeftAction(action: () -> Unit) {
        leftAction = action
    }

    /**
     * Same JVM signature clash as the left setter, resolved the same way.
     */
    @JvmName("onRightAction")
    fun setRightAction(action: () -> Unit) {
        rightAction = action
    }
    /**
     * Declared with its initializer ahead of the init block, so the drawable captured in init is
     * not reset to null afterwards.
     */
    private var defaultSliderImage: Drawable? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)

    init {
        LayoutInflater.from(context).inflate(R.layout.swipe_button, this, true)

        detector = GestureDetector(context, gestureListener)
        setOnTouchListener(this)

        defaultSliderImage = findViewById<ImageView>(R.id.sliderImage).drawable
        shake = AnimationUtils.loadAnimation(context, R.anim.shake)
    }

    fun setLeftImage(drawable: Drawable?) {
        findViewById<TextView>(R.id.startTxt)
                .setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    fun setRightImage(drawable: Drawable?) {
        findViewById<TextView>(R.id.endTxt)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
    }

    fun setLeftText(text: String) {
        findViewById<TextView>(R.id.startTxt).text = text
    }

    fun setRightText(text: String) {
        findViewById<TextView>(R.id.endTxt).text = text
    }

    /**
     * Only stored; it is shown on the thumb image during the next left-side edge animation in onUp
     * or onFling, and defaultSliderImage is used when it is null.
     */
    fun setSliderLeftDrawable(drawable: Drawable?) {
        leftSliderDrawable = drawable
    }

    fun setSliderRightDrawable(drawable: Drawable?) {
        rightSliderDrawable = drawable
    }

    fun setSliderDefaultDrawable(drawable: Drawable?) {
        defaultSliderImage = drawable
    }

    /**
     * Propagates the state to the inner views and, on every call, recentres the thumb, so any
     * position left over from a drag is discarded.
     */
    override fun setEnabled(enabled: Boolean) {
        findViewById<ConstraintLayout>(R.id.backContent).isEnabled = enabled
        findViewById<TextView>(R.id.startTxt).isEnabled = enabled
        findViewById<TextView>(R.id.endTxt).isEnabled = enabled
        findViewById<ThumbBackground>(R.id.slider).isEnabled = enabled

        // stop running animations and restore the default slider image
        if (!enabled) {
            findViewById<ThumbBackground>(R.id.slider).animate().cancel()
            findViewById<View>(R.id.sliderBackground).animate().cancel()
            findViewById<View>(R.id.sliderBackground).refreshDrawableState()
            findViewById<ImageView>(R.id.sliderImage).setImageDrawable(defaultSliderImage)
            findViewById<ImageView>(R.id.sliderImage).refreshDrawableState()
        }

        findViewById<ThumbBackground>(R.id.slider).x = endX / 2

        super.setEnabled(enabled)
    }

    /**
     * Returns false while disabled so the touch is not consumed; each handled action returns true
     * so the view keeps receiving the rest of the gesture.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onDown(event)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                onMove(event)
                return true
            }
            MotionEvent.ACTION_UP -> {
                onUp()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag springs back to the middle without running an action.
                findViewById<ThumbBackground>(R.id.slider).x = endX / 2
                // onUp then measures the centred thumb; with width 1000 and thumb 200 its centre
                // is 475, inside the 300 to 700 band, so it takes the non-edge path and only
                // restores the background scale.
                onUp()
                return true
            }
        }

        return false
    }

    /**
     * Cancels any running thumb animation and restores the default image before deciding whether
     * this touch starts a drag.
     */
    private fun onDown(event: MotionEvent) {
        findViewById<ThumbBackground>(R.id.slider).animate().cancel()
        findViewById<ImageView>(R.id.sliderImage).setImageDrawable(defaultSliderImage)
        findViewById<ImageView>(R.id.sliderImage).refreshDrawableState()

        // A drag starts only when the touch lies strictly inside the thumb's horizontal span; a
        // touch elsewhere plays the shake animation and leaves isDragging false, so the following
        // move and up events are ignored.
        isDragging = event.x > findViewById<ThumbBackground>(R.id.slider).x &&
                event.x < findViewById<ThumbBackground>(R.id.slider).x + findViewById<ThumbBackground>(R.id.slider).width

        if (!isDragging) {
            findViewById<ThumbBackground>(R.id.slider).startAnimation(shake)
        } else {
            sliderImagePressed()
            // shrink the slider background while it is being dragged
            findViewById<View>(R.id.sliderBackground).animate()
                    .scaleX(0.71428573f)
                    .scaleY(0.71428573f)
                    .setInterpolator(AnticipateInterpolator(4.0f))
        }
    }

    private fun onMove(event: MotionEvent) {
        if (!isDragging) {
            return
        }

        // When the detector reports the event as handled, the thumb is not moved for it.
        if (detector.onTouchEvent(event)) {
            return
        }

        if (initialX == 0.0f) {
            initialX = findViewById<ThumbBackground>(R.id.slider).x
        }

        // Centres the thumb under the finger and applies the move only while x stays between 0 and
        // endX; with width 1000 and thumb 200, a touch at 500 gives x 400, which is applied, while
        // a touch at 900 gives 800, past 750, so the thumb stays where it last was.
        val x = event.x - findViewById<ThumbBackground>(R.id.slider).width / 2
        if (x >= 0 && x + (findViewById<ThumbBackground>(R.id.slider).width * 1.25) <= width) {
            findViewById<ThumbBackground>(R.id.slider).x = x
        }
    }

    /**
     * Ends a drag: the thumb centre decides between springing back to the middle and completing a
     * swipe to one edge.
     */
    private fun onUp() {
        if (!isDragging) {
            return
        }

        // Cleared first, so a later up or cancel for the same gesture returns at once.
        isDragging = false

        val sliderCenter = (findViewById<ThumbBackground>(R.id.slider).x + findViewById<ThumbBackground>(R.id.slider).width / 2).toDouble()
        // With width 1000, a thumb 200 wide at x 600 has its centre at 700, which is not above
        // 700, so the release is not an edge and the thumb springs back.
        val isEdge = sliderCenter > width * THRESHOLD || sliderCenter < width * (1 - THRESHOLD)

        val middleX = endX / 2
        var targetX: Float
        // The side is stored in left before any animation starts; the start action below reads it
        // to choose the side image, and onEdge reads it to choose the action.
        if (sliderCenter > width * THRESHOLD) {
            left = false
            targetX = endX
        } else if (sliderCenter < width * (1 - THRESHOLD)) {
            left = true
            targetX = 0f
        } else {
            targetX = endX / 2
        }

        // Non-edge release: the thumb returns to the middle, then the background scale is restored
        // with an overshoot, and no action runs.
        if (!isEdge) {
            findViewById<ThumbBackground>(R.id.slider).animate()
                    .x(middleX)
                    .withEndAction {
                        findViewById<View>(R.id.sliderBackground)
                                .animate()
                                .scaleY(1.0f)
                                .scaleX(1.0f)
                                .setInterpolator(OvershootInterpolator(4f))
                                .withEndAction { findViewById<ImageView>(R.id.sliderImage).refreshDrawableState() }
                    }
        } else {
            // Edge release chains three animations, each started from the previous one's end
            // action: move to the edge, run onEdge and slide back to the middle, then restore the
            // background scale and the default image.
            findViewById<ThumbBackground>(R.id.slider).animate()
                    .x(targetX)
                    .withStartAction {
                        findViewById<ImageView>(R.id.sliderImage)
                                .setImageDrawable(if (left) leftSliderDrawable ?: defaultSliderImage else rightSliderDrawable ?: defaultSliderImage)
                    }
                    .withEndAction {
                        onEdge()
                        findViewById<ThumbBackground>(R.id.slider).animate()
                                .x(middleX)
                                .withEndAction {
                                    findViewById<View>(R.id.sliderBackground)
                                            .animate()
                                            .scaleY(1.0f)
                                            .scaleX(1.0f)
                                            .setInterpolator(OvershootInterpolator(4f))
                                            .withEndAction {
                                                findViewById<ImageView>(R.id.sliderImage).setImageDrawable(defaultSliderImage)
                                                findViewById<ImageView>(R.id.sliderImage).refreshDrawableState()
                                            }
                                }
                    }
        }
    }

    /**
     * Runs the action the left flag selects, then flips the flag, so after a right-edge release
     * left is true again.
     */
    internal fun onEdge() {
        if (left) {
            leftAction.invoke()
        } else {
            rightAction.invoke()
        }

        left = !left
    }

    /**
     * direction is the sign of the velocity. A positive fling acts only while left is true and a
     * negative one only while it is false; each animates the thumb to the far edge and calls
     * onEdge there. Any fling above the speed returns true even when nothing moves, and slower
     * flings return false.
     */
    private fun onFling(velocity: Float): Boolean {
        val speed = Math.abs(velocity)
        val direction = velocity / Math.abs(velocity)

        if (speed > THRESHOLD_SPEED && direction == 1.0f) {
            if (left) {
                findViewById<ImageView>(R.id.sliderImage).setImageDrawable(leftSliderDrawable ?: defaultSliderImage)
                findViewById<ImageView>(R.id.sliderImage).refreshDrawableState()
                findViewById<ThumbBackground>(R.id.slider).animate()
                        .x(endX)
                        .withEndAction { onEdge() }
            }
        } else if (speed > THRESHOLD_SPEED && direction == -1.0f) {
            if (!left) {
                findViewById<ImageView>(R.id.sliderImage).setImageDrawable(rightSliderDrawable ?: defaultSliderImage)
                findViewById<ImageView>(R.id.sliderImage).refreshDrawableState()
                findViewById<ThumbBackground>(R.id.slider).animate()
                        .x(0f)
                        .withEndAction { onEdge() }
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Marks the current thumb image drawable as pressed and enabled; a null drawable is skipped.
     */
    private fun sliderImagePressed() {
        findViewById<ImageView>(R.id.sliderImage)
                .drawable
                ?.setState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled))
    }
}
