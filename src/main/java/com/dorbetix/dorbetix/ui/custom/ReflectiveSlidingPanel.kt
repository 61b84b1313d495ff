/*
 * Keeps the sliding panel's child reference fresh on every measure pass, and passes a touch to the
 * panel's own handling only when the touch lies inside that child's on-screen rectangle.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * A sliding panel which can only react on touches that hit its sliding child view.
 */
class ReflectiveSlidingPanel @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SlidingUpPanelLayout(context, attrs, defStyleAttr) {

    private var slide: View? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The child at index 1 is the one checked for hits. It stays null until the first measure,
        // and while it is null every touch is refused.
        slide = getChildAt(1)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false leaves the event unconsumed.
        return if (isViewUnder(slide, ev.x.toInt(), ev.y.toInt())) super.onTouchEvent(ev) else false
    }

    private fun isViewUnder(view: View?, x: Int, y: Int): Boolean {
        if (view == null) return false

        val viewLoc = IntArray(2)
        view.getLocationOnScreen(viewLoc)
        val panelLoc = IntArray(2)
        getLocationOnScreen(panelLoc)

        // The touch point is relative to the panel, so the panel's screen position is added before
        // comparing it with the child's screen bounds. Example: with the panel at y=100 and the
        // child at y=400 with height 200, a touch at y=350 becomes 450 and counts as inside.
        return (x + panelLoc[0] >= viewLoc[0] && x + panelLoc[0] < viewLoc[0] + view.width &&
            y + panelLoc[1] >= viewLoc[1] && y + panelLoc[1] < viewLoc[1] + view.height)
    }
}
