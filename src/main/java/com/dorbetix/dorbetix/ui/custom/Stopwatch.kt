/*
 * Shows an elapsed time in seconds as digit pairs in text switchers. Under an hour it shows
 * minutes and seconds, under a day hours and minutes, and beyond that days plus hours and minutes.
 * setTime splits the seconds into digits and picks the mode by range, and the mode methods write
 * each digit through setText. The isLong, isMedium and isShort setters chain into one another to
 * show or hide the unit labels, the days switcher and its separator.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.visibleOrGone

class Stopwatch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Index 0 holds the seconds ones and 1 the seconds tens. Index 2 holds the minute ones, 3 the
     * total minutes divided by ten (the minute tens under an hour), 4 and 5 the hour ones and
     * tens, 6 the whole days and 7 the minute tens within the hour.
     */
    private var digits = longArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    private val start: TextSwitcher
    private val middleTens: TextSwitcher
    private val middleOnes: TextSwitcher
    private val endTens: TextSwitcher
    private val endOnes: TextSwitcher
    private val middleText: TextView
    private val endText: TextView
    private val startText: TextView

    private val dayText: String = context.getString(R.string.trip_duration_day)
    private val daysText: String  = context.getString(R.string.trip_duration_days)
    private val hourText: String = context.getString(R.string.trip_duration_hour)
    private val hoursText: String = context.getString(R.string.trip_duration_hours)
    private val minuteText: String = context.getString(R.string.trip_duration_minute)
    private val minutesText: String = context.getString(R.string.trip_duration_minutes)

    private val showText: Boolean
    private val textSize: Float
    private val timeSize: Float

    /**
     * Each pluralized setter writes the singular or plural label for its unit.
     */
    private var daysPluralized: Boolean = false
        set(value) {
            val text = if (value) daysText else dayText
            startText.text = text
            field = value
        }
    private var hoursPluralized: Boolean = false
        set(value) {
            val text = if (value) hoursText else hourText
            middleText.text = text
            field = value
        }
    private var minutesPluralized: Boolean = false
        set(value) {
            val text = if (value) minutesText else minuteText
            endText.text = text
            field = value
        }

    /**
     * The field is stored before cascading, because the isMedium setter reads isLong to decide on
     * the days switcher, its separator and the start label.
     */
    private var isLong: Boolean = false
        set(value) {
            field = value
            isMedium = value
        }
    /**
     * This setter always ends by assigning isShort, so clearing isLong hides every label and the
     * days views. Labels also need showText.
     */
    private var isMedium: Boolean = false
        set(value) {
            field = value
            isShort = true
            middleText.visibleOrGone(showText && value)
            endText.visibleOrGone(showText && value)
            startText.visibleOrGone(showText && isLong)
            val daysSeparator: TextView = findViewById(R.id.daysSeparator)
            daysSeparator.visibleOrGone(isLong)
            start.visibleOrGone(isLong)
        }
    private var isShort: Boolean = false
        set(value) {
            field = value
            if (!isMedium && !isLong) {
                startText.gone()
                middleText.gone()
                endText.gone()
                val days: TextSwitcher = findViewById(R.id.days)
                days.gone()
                val daysSeparator: TextView = findViewById(R.id.daysSeparator)
                daysSeparator.gone()
            }
        }

    init {

        // load attributes
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Stopwatch,
            0, 0
        )
        try {
            // Attributes are read by index in the Stopwatch styleable, defaulting to true and 16.
            // recycle sits in finally so the typed array is released even if a read throws.
            showText = attributes.getBoolean(0, true)
            timeSize = attributes.getFloat(2, 16f)
            textSize = attributes.getFloat(1, 16f)
        } finally {
            attributes.recycle()
        }

        // load layout
        LayoutInflater.from(context).inflate(R.layout.include_trip_timer, this, true)

        // map textSwitchers
        start = rootView.findViewById(R.id.days)
        middleTens = rootView.findViewById(R.id.minutesTens)
        middleOnes = rootView.findViewById(R.id.minutesOnes)
        endTens = rootView.findViewById(R.id.secondsTens)
        endOnes = rootView.findViewById(R.id.secondsOnes)

        // map text views
        middleText = rootView.findViewById(R.id.middleText)
        endText = rootView.findViewById(R.id.endText)
        startText = rootView.findViewById(R.id.startText)

        startText.textSize = textSize
        middleText.textSize = textSize
        endText.textSize = textSize

        // setFactory builds the switcher's child views immediately, so timeSize must already be
        // set.
        start.setFactory { makeTextView() }
        middleTens.setFactory { makeTextView() }
        middleOnes.setFactory { makeTextView() }
        endTens.setFactory { makeTextView() }
        endOnes.setFactory { makeTextView() }

        val middleSeparator: TextView = findViewById(R.id.minutesSeparator)
        middleSeparator.textSize = timeSize

        val startSeparator: TextView = findViewById(R.id.daysSeparator)
        startSeparator.textSize = timeSize
    }

    fun setTime(elapsedTime: Long) {
        digits[0] = elapsedTime % 60 % 10
        digits[1] = elapsedTime % 60 / 10
        digits[2] = elapsedTime / 60 % 10
        digits[3] = elapsedTime / 60 / 10
        digits[4] = elapsedTime / 60 / 60 % 24 % 10
        digits[5] = elapsedTime / 60 / 60 % 24 / 10
        digits[6] = elapsedTime / 60 / 60 / 24
        digits[7] = elapsedTime / 60 % 60 / 10
        // Below 3600 seconds the short mode is used, below 86400 the medium mode and up to
        // Int.MAX_VALUE the long mode. Negative or larger values show zeros. Example: 3725 gives
        // hour digits 0 and 1 and minute digits 0 and 2.
        when (elapsedTime) {
            in 0L until 60L*60L -> setShortTime()
            in 60L*60L until 60L*60L*24L -> setMediumTime(elapsedTime)
            in 60L*60L*24L until Int.MAX_VALUE -> setLongTime(elapsedTime)
            else -> { digits.fill(0); setShortTime() }
        }
    }

    private fun makeTextView(): TextView {
        val tv = TextView(ContextThemeWrapper(context, R.style.Stopwatch), null, 0)
        tv.textSize = timeSize
        return tv
    }

    private fun setShortTime() {
        isLong = false
        setText(middleTens, digits[3])
        setText(middleOnes, digits[2])
        setText(endTens, digits[1])
        setText(endOnes, digits[0])
    }

    private fun setMediumTime(elapsedTime: Long) {
        if (!isMedium) {
            isMedium = true
        }
        // A unit is singular only at exactly 1: 3660 gives one hour and one minute, while 7200
        // gives plural hours and, with zero minutes, plural minutes.
        minutesPluralized = elapsedTime / 60 % 60 != 1L
        hoursPluralized = elapsedTime / 60 / 60 % 24 != 1L
        setText(middleTens, digits[5])
        setText(middleOnes, digits[4])
        setText(endTens, digits[7])
        // digits[2] is total minutes mod 10, which equals the minute ones within the hour.
        setText(endOnes, digits[2])
    }

    private fun setLongTime(elapsedTime: Long) {
        if (!isLong) {
            isLong = true
        }
        daysPluralized = elapsedTime / 60 / 60 / 24 != 1L
        val days: TextSwitcher = findViewById(R.id.days)
        setText(days, digits[6])
        // Days are written first. isMedium is already true here, so setMediumTime skips the
        // visibility setters.
        setMediumTime(elapsedTime)
    }

    private fun setText(view: TextSwitcher, time: Long) {
        // The digit is compared with the shown child, so the switcher changes views only when the
        // digit changes.
        val same = (view.currentView as TextView).text == time.toString()
        if (!same) {
            view.setText(time.toString())
        }
    }
}
