/*
 * Inflates a layout with a bubble view and sets it from the cancel and filters XML attributes;
 * cancel mode shows a × in the bubble and overrides the count, otherwise a non-zero count is shown
 * and zero or null hides the bubble.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visible

/** A button with a bubble showing the filter count or a cancel mark */
class FilterButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val bubble: AppCompatTextView
    private var cancel: Boolean = false
    private var filters: Int? = 0

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.filter_button, this, true)
        bubble = view.findViewById(R.id.bubble)
        attrs?.let {
            val a =
                context.obtainStyledAttributes(attrs, R.styleable.FilterButton, 0, 0)
            // Cancel is applied first; while it is true setFilters only stores the count, so the ×
            // stays.
            setCancel( a.getBoolean(R.styleable.FilterButton_cancel, false) )
            setFilters( a.getInt(R.styleable.FilterButton_filters, 0) )
            a.recycle()
        }

    }

    private fun setCancel(value: Boolean){
        cancel = value
        if(cancel){
            bubble.visible()
            bubble.text = "\u00D7"
            bubble.textSize = 18F

        }
        else setFilters(filters)
    }


    /** Shows the count in the bubble; null or 0 hides it */
    fun setFilters(filters: Int? = null){
        // Stored even in cancel mode so a later setCancel(false) can show it.
        this.filters = filters

        if(!cancel) {
            if (filters != null && filters != 0) {
                bubble.visible()
                bubble.text = filters.toString()
                bubble.textSize = 12F
            } else {
                bubble.gone()
            }
        }

    }



}
