/*
 * Sizes and paints grid dividers for a RecyclerView filled row by row in numColumns columns, so an
 * item's row and column follow from its adapter position alone. getItemOffsets reserves space to
 * the right of and below each item, and onDraw paints the dividers into that space. Both use the
 * same isLastColumn and isLastRow tests, so the painted dividers match the space reserved.
 */
package com.dorbetix.dorbetix.ui.main.filter

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws horizontalDivider under every row and verticalDivider between the columns of a grid with
 * numColumns columns. The last row and the last column get no divider.
 */
class GridDividerItemDecoration(
    private val horizontalDivider: Drawable?,
    private val verticalDivider: Drawable?,
    private val numColumns: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Views without an adapter position, such as those being removed, get no offsets.
        if (position == RecyclerView.NO_POSITION) return
        val count = parent.adapter?.itemCount ?: 0
        // A null divider reserves no space.
        val right = if (isLastColumn(position)) 0 else verticalDivider?.intrinsicWidth ?: 0
        val bottom = if (isLastRow(position, count)) 0 else horizontalDivider?.intrinsicHeight ?: 0
        outRect.set(0, 0, right, bottom)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            horizontalDivider?.takeIf { !isLastRow(position, count) }?.let {
                val top = child.bottom + params.bottomMargin
                // The horizontal divider also spans the vertical divider's width, so it covers the
                // gap to the item's right.
                it.setBounds(child.left, top, child.right + (verticalDivider?.intrinsicWidth ?: 0), top + it.intrinsicHeight)
                it.draw(c)
            }
            verticalDivider?.takeIf { !isLastColumn(position) }?.let {
                val left = child.right + params.rightMargin
                it.setBounds(left, child.top, left + it.intrinsicWidth, child.bottom)
                it.draw(c)
            }
        }
    }

    /**
     * With 3 columns, positions 2, 5 and 8 end their rows.
     */
    private fun isLastColumn(position: Int) = (position + 1) % numColumns == 0

    private fun isLastRow(position: Int, count: Int): Boolean {
        // With 3 columns and 7 items, (7 - 1) / 3 * 3 = 6, so only position 6 is in the last row.
        // With 6 items, (6 - 1) / 3 * 3 = 3, so positions 3 to 5 are.
        val lastRowStart = (count - 1) / numColumns * numColumns
        return position >= lastRowStart
    }
}
