/*
 * Compound row that inflates item_receipt into itself and shows a label next to a numeric value.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorbetix.dorbetix.R

class ReceiptItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val text: TextView
    private val value: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.item_receipt, this, true)

        text = findViewById(com.tune.R.id.text)
        value = findViewById(R.id.value)
    }

    /**
     * Builds the row in code. The value is shown with two decimal places in the default locale, so
     * 3.5 becomes "3.50" where the decimal separator is a dot.
     */
    constructor(context: Context, text: String, value: Double) : this(context) {
        this.text.text = text
        this.value.text = String.format("%.02f", value)
    }
}
