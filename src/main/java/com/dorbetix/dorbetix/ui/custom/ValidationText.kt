/*
 * A compound view shows a label next to an image that marks it valid or not. Its text and initial
 * isReady state come from XML attributes. setValid shows the image and uses the static_text color
 * when valid, and hides the image and uses hint_text otherwise.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.invisible
import com.dorbetix.dorbetix.base.visible
import kotlinx.android.synthetic.main.item_text_validate.view.*

class ValidationText @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributes, defStyleAttr) {

    private var isValid = true
    private var text: CharSequence? = null
    private val validationText: View

    init {
        LayoutInflater.from(context).inflate(R.layout.item_text_validate, this, true)

        // Without XML attributes setValid never runs, so isValid stays true while the views keep
        // the layout's own styling, and the text set below is null.
        attributes?.let {
            val attrs = context.obtainStyledAttributes(attributes, R.styleable.ValidationText, 0, 0)
            text = attrs.getText(R.styleable.ValidationText_text)
            setValid(attrs.getBoolean(R.styleable.ValidationText_isReady, false))
            attrs.recycle()
        }

        // While the view has no parent yet, rootView is this view itself.
        validationText = rootView
        rootView.textView.text = text
    }

    fun isValid(): Boolean {
        return isValid
    }

    fun setValid(valid: Boolean) {
        this.isValid = valid
        if (!isValid) {
            imageView.invisible()
            textView.setTextColor(ContextCompat.getColor(context, R.color.hint_text))
        } else {
            imageView.visible()
            textView.setTextColor(ContextCompat.getColor(context, R.color.static_text))
        }
    }
}
