/*
 * Draws a PIN field as a fixed row of character slots, each with its own underline and the typed
 * character centred above it, instead of the normal EditText background. init scales the dp sizes
 * by screen density and reads maxLength and textColor straight from the android attributes. It
 * also turns off the copy/paste action mode, keeps the cursor at the end when the field is tapped,
 * and clears the error state on every edit. onDraw works out the slot width from the view width.
 * Then, for each slot, it asks updateColorForLines for the line colour and stroke, and draws the
 * underline and any character typed there.
 */
package com.dorbetix.dorbetix.ui.custom

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.dorbetix.dorbetix.R

class PinEntryEditText : EditText {

    companion object {
        const val XML_NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android"
    }

    /**
     * Width of one slot in pixels, recalculated on every onDraw from the current view width.
     */
    private var charSize: Float = 0f
    /**
     * Gap between slots. A negative value switches onDraw to a layout where the gap equals one
     * slot width.
     */
    private var lineSpacing = 32.0f
    /**
     * Length of each underline, which is centred inside its slot and can be shorter than the slot.
     */
    private var lineSize = 40.0f
    private var numChars = 4.0f
    /**
     * How far above the underline the text baseline sits.
     */
    private var baselineToLineHeight = 8.0f
    private var maxLength = 4

    private var isError = false

    private var lineStroke = 1.0f    //dp
    private var lineStrokeSelected = 1.0f    //dp
    private lateinit var linesPaint: Paint

    /**
     * Rows pair by position with colors: state_active gives the error red, state_selected gives
     * the next-slot blue, and focused or unfocused give gray. ColorStateList returns the colour of
     * the first row that matches.
     */
    private var mStates: Array<IntArray> = arrayOf(
        intArrayOf(android.R.attr.state_active),
        intArrayOf(android.R.attr.state_selected),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf(-android.R.attr.state_focused)
    )

    private val c: (Int) -> Int = { ContextCompat.getColor(context, it) }

    private var colors = intArrayOf(
        c(R.color.state_red),
        c(R.color.support_blue),
        c(R.color.support_gray),
        c(R.color.support_gray)
    )

    private var colorStates = ColorStateList(mStates, colors)

    constructor(c: Context) : super(c) {
        // The line paint starts as a copy of the text paint, so changing the line colour later
        // leaves the text colour alone.
        linesPaint = Paint(paint)
        linesPaint.strokeCap = Paint.Cap.SQUARE
        linesPaint.strokeWidth = lineStroke
    }

    constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {
        init(c, attrs)
    }

    constructor(c: Context, attrs: AttributeSet, defStyle: Int) : super(c, attrs, defStyle) {
        init(c, attrs)
    }

    @TargetApi(21)
    constructor(c: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        c,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(c, attrs)
    }

    fun init(context: Context, attrs: AttributeSet) {
        val multi = context.resources.displayMetrics.density
        lineStroke *= multi
        lineStrokeSelected *= multi
        lineSize *= multi

        // Copied after the density scaling above, so the stroke width is already in pixels.
        linesPaint = Paint(paint)
        linesPaint.strokeCap = Paint.Cap.SQUARE
        linesPaint.strokeWidth = lineStroke

        //Lines decoration
        setBackgroundResource(0)
        lineSpacing *= multi
        baselineToLineHeight *= multi

        //The max text length
        maxLength = attrs.getAttributeIntValue(XML_NAMESPACE_ANDROID, "maxLength", 4)
        val textColor = attrs.getAttributeResourceValue(XML_NAMESPACE_ANDROID, "textColor", 0)
        // Applies textColor when it is a resource reference. A missing attribute or a literal
        // colour leaves the paint colour as the base class set it.
        if (textColor != 0) paint.color = c(textColor)
        numChars = maxLength.toFloat()

        //Disable copy paste
        super.setCustomSelectionActionModeCallback(object : ActionMode.Callback {
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {}
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                return false
            }
        })

        // When tapped, move cursor to end of text.
        super.setOnClickListener {
            // Keeping the cursor at the end means new digits fill the next empty slot rather than
            // landing between existing ones.
            setSelection(text!!.length)
        }

        super.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit removes the error colouring and triggers a redraw.
                isError = false
                invalidate()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Always throws, so outside code cannot replace the callback that init installs through the
     * super call to block copy/paste.
     */
    override fun setCustomSelectionActionModeCallback(actionModeCallback: ActionMode.Callback) {
        throw RuntimeException("setCustomSelectionActionModeCallback() not supported.")
    }

    override fun onDraw(canvas: Canvas) {
        val textCanvasWidth = width - paddingRight - paddingLeft
        // a negative spacing leaves one char width between the lines
        charSize = if (lineSpacing < 0)
            // Example: 300 px of width and 4 slots gives 300 / 7 ≈ 42.9 px per slot. Each gap is
            // the same 42.9 px.
            textCanvasWidth / (numChars * 2 - 1)
        else
            (textCanvasWidth - lineSpacing * (numChars - 1)) / numChars

        var startX = paddingLeft.toFloat()
        val bottom = height - paddingBottom.toFloat()

        // get input text string
        val text = this@PinEntryEditText.text
        // get input text length
        val textLength = text.length
        // Holds the width of each typed glyph, so each one can be centred in its slot.
        val textWidthsBuffer = FloatArray(textLength)

        // return actual rendered text width
        paint.getTextWidths(this@PinEntryEditText.text, 0, textLength, textWidthsBuffer)

        /** Draw lines for each char divided by a divisor */
        for (j in 0 until numChars.toInt()) {
            // highlight the line where the next char goes
            updateColorForLines(j == textLength)

            // With a 51 px slot and a 40 px line, the underline runs from startX + 5.5 to startX +
            // 45.5.
            val xLeftStartChar = startX + (charSize - lineSize) / 2
            val xRightEndChar = startX + charSize - (charSize - lineSize) / 2

            canvas.drawLine(
                xLeftStartChar,
                bottom,
                xRightEndChar,
                bottom, linesPaint
            )
            /** Draw the text */
            if (this@PinEntryEditText.text.length > j) {
                // Draws only character j, centred by subtracting half its measured width and
                // raised baselineToLineHeight above the underline.
                canvas.drawText(
                    text, j, (j + 1),
                    startX + charSize / 2 - textWidthsBuffer[j] / 2, bottom - baselineToLineHeight, paint
                )
            }
            /** Update coordinates for next step */
            if (lineSpacing < 0)
                // The step is cut to a whole number of pixels. With a 51 px slot and a 32 px gap,
                // each slot starts 83 px after the previous one.
                startX += (charSize * 2).toInt()
            else
                startX += (charSize + lineSpacing).toInt()
        }
    }

    private fun getColorForState(vararg states: Int): Int {
        // Looks up in colorStates the colour for the given state set.
        return colorStates.getColorForState(states, R.color.support_gray)
    }

    private fun updateColorForLines(next: Boolean) {
        // The error branch changes only the colour, so the stroke width stays at whatever the last
        // focus state set.
        if (isError) {
            linesPaint.color = getColorForState(android.R.attr.state_active)
        } else when {
            isFocused -> {
                linesPaint.strokeWidth = lineStrokeSelected
                linesPaint.color = getColorForState(android.R.attr.state_focused)
                if (next) {
                    linesPaint.color = getColorForState(android.R.attr.state_selected)
                }
            }
            else -> {
                linesPaint.strokeWidth = lineStroke
                linesPaint.color = getColorForState(-android.R.attr.state_focused)
            }
        }
    }

    /**
     * The error colour stays on every line until the next text change clears it.
     */
    fun setError(value: Boolean) {
        isError = value
        invalidate()
    }
}
