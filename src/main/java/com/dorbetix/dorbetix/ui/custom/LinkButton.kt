/*
 * A clickable row that inflates link_button into itself and shows a label and an optional icon.
 * Tapping it opens a link through openLink. The label, link and icon visibility come from XML
 * attributes at construction. setText and setLink change the label and the click target
 * afterwards, while the text property stores its value and also pushes it to the label view.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.base.visibleOrGone

class LinkButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var link: CharSequence? = null
    var text: CharSequence? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.linkText)?.text = value
        }
    private var isIconVisible: Boolean? = null
    private val linkText: TextView
    private val linkButton: View

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.link_button, this, true)
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.LinkButton, 0, 0)
            // Styleable indices: 0 = icon visibility, 1 = link, 2 = text
            link = a.getText(1)
            text = a.getText(2)
            // Defaults to true when the attribute is absent, and isIconVisible stays null when no
            // attributes are given, so the icon shows unless it is hidden explicitly.
            isIconVisible = a.getBoolean(0, true)
            a.recycle()
        }
        linkText = rootView.findViewById(R.id.linkText)
        // The view has no parent during construction, so rootView is this view and the whole
        // button takes the click.
        linkButton = rootView
        val icon: ImageView = findViewById(R.id.linkIcon)
        icon.visibleOrGone(isIconVisible ?: true)
        linkText.text = text
        link?.let { linkValue ->
            linkButton.setOnClickListener {
                context.openLink(linkValue)
            }
        }
    }

    fun setText(text: String) {
        linkText.text = text
    }

    fun setLink(link: String) {
        linkButton.setOnClickListener {
            context.openLink(link)
        }
    }
}
