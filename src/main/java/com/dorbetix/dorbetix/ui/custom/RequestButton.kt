/*
 * Compound button that inflates include_request_button and fills its name, icon and description
 * from the RequestButton styleable attributes. The description view is hidden whenever its text is
 * blank, both at inflation and through setDescription.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.visibleOrGone

class RequestButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val name: TextView
    private val icon: ImageView
    private val description: AppCompatTextView

    init {
        LayoutInflater.from(context).inflate(R.layout.include_request_button, this, true)

        name = findViewById(R.id.requestBtnName)
        icon = findViewById(R.id.requestBtnIcon)
        description = findViewById(R.id.requestBtnDescription)

        // Views built in code without attributes keep the texts and icon from the inflated layout.
        attrs?.let {
            val arr = context.obtainStyledAttributes(it, R.styleable.RequestButton)

            // The numbers are positions in the RequestButton styleable array: 2 is read as the
            // name, 0 as the description and 1 as the icon.
            val name = arr.getString(2)
            val desc = arr.getString(0)
            val icon = ContextCompat.getDrawable(context, arr.getResourceId(1, -1))
            // Every value is read out before the TypedArray is recycled, because the array must
            // not be used after that call.
            arr.recycle()

            this.name.text = name
            description.visibleOrGone(!desc.isNullOrBlank())
            description.text = desc ?: ""
            this.icon.setImageDrawable(icon)
        }
    }

    /**
     * Blank text hides the view, but the text is still stored.
     */
    fun setDescription(description: String) {
        this.description.visibleOrGone(description.isNotBlank())
        this.description.text = description
    }
}
