/*
 * Draws a circular progress ring: a gray full circle with a green arc that sweeps clockwise from
 * the top over 1.5 seconds. A pre-draw listener runs setup once the view has a size. Setup styles
 * both paints, fits a square into the view and starts the sweep animation. Each time the sweep
 * reaches 360 degrees, the animation checks isFinished and isError. While loading it fades the arc
 * to gray and restarts; on success it calls onLoadingFinished; on error it fades the arc to red,
 * then calls onErrorFinished.
 */
package com.dorbetix.dorbetix.ui.custom

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.Transformation
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator
import com.dorbetix.dorbetix.R

class LoadingIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet) : View(context, attrs){

    /**
     * Setting true also sets isFinished, so the sweep ends in the red error fade instead of
     * looping; setting false leaves isFinished unchanged.
     */
    var isError = false
        set(value) {
            field = value
            if(value) isFinished = true
        }

    interface Callbacks {
        fun onErrorFinished()
        fun onLoadingFinished()
    }
    /**
     * Told when a sweep ends the loading; when null, completion passes silently.
     */
    var callback: Callbacks? = null
    /**
     * Canvas angles run clockwise from three o'clock, so 270 puts the arc's start at the top.
     */
    private val START_ANGLE_POINT = 270
    /**
     * Assigned in setup and read by onDraw.
     */
    private lateinit var rect: RectF
    private val animation = CircleAngleAnimation(this)
    private val overlayColor = ContextCompat.getColor(context, R.color.support_green)
    private val baseColor = ContextCompat.getColor(context, R.color.support_gray)
    private val errorColor = ContextCompat.getColor(context, R.color.state_red)

    private val basePaint = Paint()
    private val overlayPaint = Paint()

    /**
     * Read when a sweep reaches 360: false restarts the loop, true ends it with a callback.
     */
    var isFinished = false
    private var angle = 0f

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.LoadingIndicator,
            0, 0).apply {

            try {
                // When this first styled attribute is true, the ring starts full and setup reports
                // completion at once without animating.
                isFinished = getBoolean(0, false)
                if(isFinished) angle = 360f
            } finally {
                recycle()
            }
        }
        // Width and height are still zero during construction, so setup waits for the first
        // pre-draw; the listener removes itself so it runs once.
        viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener{
            override fun onPreDraw(): Boolean {
                viewTreeObserver.removeOnPreDrawListener(this)
                setup()
                return true
            }
        })
    }

    fun setup() {
        // The margin dimension is the stroke width of both rings.
        val margin = resources.getDimension(R.dimen.margin)
        overlayPaint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = margin
            strokeCap = Paint.Cap.ROUND
            color = overlayColor
        }

        basePaint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = margin
            color = baseColor
        }

        // Centered square inset by half the stroke width
        val min = Math.min(height, width)
        // For a 200x100 view with a 10 px stroke: min is 100, and rect spans 55,5 to 145,95.
        rect = RectF(
            (width - min) / 2f + (margin / 2), (height - min) / 2f + (margin / 2),
            width - (width - min) / 2f - (margin / 2), (height - min) / 2f + min - (margin / 2))


        // An already finished indicator skips the sweep and reports success right away.
        if(!isFinished) {
            animation.duration = 1500
            animation.repeatMode = Animation.RESTART
            startAnimation(animation)
        } else {
            callback?.onLoadingFinished()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Mode 0 is UNSPECIFIED: an unbounded width borrows the height size, and an unbounded
        // height borrows the resulting width.
        val widthSize = if(widthMode == 0) parentHeight else parentWidth

        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

        val heightSize = if(heightMode == 0) widthSize else parentHeight


        // The smaller side is used for both dimensions, so the view is square; width EXACTLY 300
        // with height UNSPECIFIED gives 300x300.
        val `val`: Int = Math.min(widthSize, heightSize)
        setMeasuredDimension(`val`, `val`)
    }

    override fun onVisibilityChanged(changedView: View?, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Becoming visible reruns setup before the next draw, which restarts the sweep; any other
        // visibility stops it.
        if(visibility == View.VISIBLE) {
            viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener{
                override fun onPreDraw(): Boolean {
                    viewTreeObserver.removeOnPreDrawListener(this)
                    setup()
                    return true
                }
            })
        } else {
            clearAnimation()
        }
    }

    /**
     * Animates the paint's color by ARGB interpolation and redraws each frame; the caller must
     * start the returned animator and may attach listeners.
     */
    fun transitionColor(paint: Paint, startColor: Int, endColor: Int, duration: Long = 1000L): Animator {

        val anim = ObjectAnimator.ofObject(paint, "color", ArgbEvaluator(), startColor, endColor)
        anim.duration = duration
        anim.addUpdateListener { invalidate() }
        return anim
    }

    override fun onDraw(canvas: Canvas){
        super.onDraw(canvas)

        val base = 0f
        // Full gray ring first, then the green arc drawn over it.
        canvas.drawArc(rect, base, 360f, false, basePaint)
        canvas.drawArc(rect, START_ANGLE_POINT.toFloat(), angle, false, overlayPaint)
    }

    inner class CircleAngleAnimation constructor(private val circle: LoadingIndicator): Animation() {

        /**
         * The view builds this animation before angle's initializer and the init block run, so
         * oldAngle is 0f and each sweep goes from 0 to 360.
         */
        private val oldAngle = circle.angle
        private val newAngle = 360f

        override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
            // At interpolatedTime 0.5 the arc spans 180 degrees; min keeps it from passing 360.
            val max = Math.min(oldAngle + (newAngle - oldAngle) * interpolatedTime, 360F)
            circle.angle = max
            circle.invalidate()
            if(circle.angle == 360f) {
                if(circle.isFinished) {
                    if(circle.isError) {
                        // Error: fade the arc from green to red over the default 1000 ms, then
                        // report onErrorFinished; the listener is attached right after start,
                        // before the fade can end.
                        circle.transitionColor(circle.overlayPaint, circle.overlayColor, circle.errorColor).also { anim ->
                            anim.start()
                            circle.callback?.let { cb ->
                                anim.addListener(object: Animator.AnimatorListener{
                                    override fun onAnimationEnd(animation: Animator?) {
                                        cb.onErrorFinished()
                                    }

                                    override fun onAnimationCancel(animation: Animator?) {
                                    }

                                    override fun onAnimationRepeat(animation: Animator?) {
                                    }

                                    override fun onAnimationStart(animation: Animator?) {
                                    }

                                })
                            }
                        }
                    } else {
                        circle.callback?.onLoadingFinished()
                    }
                } else {
                    // Still loading: fade the arc to gray over 500 ms, then reset the sweep,
                    // restore green and run it again, which forms the loop.
                    circle.transitionColor(circle.overlayPaint, circle.overlayColor, circle.baseColor, 500L)
                        .also { anim ->
                            anim.addListener(object: Animator.AnimatorListener {
                                override fun onAnimationRepeat(animation: Animator?) {}

                                override fun onAnimationEnd(animation: Animator?) {
                                    animation?.cancel()
                                    circle.animation.reset()
                                    // The fade left the paint gray, so the next sweep needs green
                                    // back.
                                    circle.overlayPaint.color = circle.overlayColor
                                    circle.startAnimation(circle.animation)
                                }

                                override fun onAnimationCancel(animation: Animator?) { }

                                override fun onAnimationStart(animation: Animator?) { }

                            })
                            anim.start()
                        }
                }
            }
        }
    }
}
