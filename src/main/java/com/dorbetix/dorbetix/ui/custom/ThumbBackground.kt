/*
 * A RelativeLayout whose xFraction gives its x as an offset from the horizontally centred
 * position, measured in units of its own width.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

class ThumbBackground : RelativeLayout {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Reading it needs an attached parent that is a View, otherwise the cast throws.
     */
    private val endX: Float
        get() = (parent as View).width.toFloat() - width

    private val centerX: Float
        get() = endX / 2

    /**
     * With parent width 1000 and width 200, centerX is 400 and x 600 reads as 1.0; while width is
     * 0 the getter returns 0 and the setter does nothing.
     */
    var xFraction: Float
        get() = if (width == 0) 0f else (x - centerX) / width
        set(fraction) {
            if (width != 0) {
                x = fraction * width + centerX
            }
        }
}
