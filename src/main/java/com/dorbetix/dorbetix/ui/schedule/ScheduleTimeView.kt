/*
 * Lets the user pick a date and time for a scheduled ride and passes each choice to the presenter.
 * The date field opens a date dialog whose range comes from the presenter's available times. The
 * time picker reports the hour and a minute index in five-minute steps. After attach, the
 * presenter's user-time stream rewrites the label and the picker, and its error stream toggles the
 * set button and the error text.
 */
package com.dorbetix.dorbetix.ui.schedule

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.core.content.ContextCompat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.workflows.schedule.ScheduleTimePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_schedule_edit_time.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private const val DATE_PICKER = "DATE_PICKER"
/**
 * Minute picker positions stand for multiples of this step, so a position is the minute divided by
 * it and the minute is the position times it.
 */
private const val TIME_PICKER_INTERVAL = 5
/**
 * The highest minute position: positions 0 to 11 give twelve steps, 00 through 55.
 */
private const val TIME_PICKER_MAX = 11

class ScheduleTimeView : DialogHostView<ScheduleTimePresenter>() {


    private lateinit var timePicker: TimePicker
    private lateinit var setTime: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_schedule_edit_time, container, false)

        view.datePicker.setOnClickListener {
            showDialog(true, DATE_PICKER)
        }

        timePicker = view.timePicker
        timePicker.setOnTimeChangedListener { timePicker, h, m -> onTimeChangedListener(timePicker, h, m) }
        setTimePickerInterval(timePicker)

        view.close.setOnClickListener { handleBack() }

        // In edit mode the close button shows a back icon, but it still calls handleBack.
        if (presenter.isEdit) view.close.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_button_back))

        setTime = view.setTime.apply {
            setOnClickListener {
                presenter.setTime()
            }
        }

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        addDisposables(
            presenter.userTime
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { time ->
                    val dateFormatter = SimpleDateFormat("MMM dd, h:mma", Locale.getDefault()).format(time)
                    view.time.text = dateFormatter
                    val calendar = Calendar.getInstance().apply {
                        this.time = time
                    }
                    // The listener is detached while the picker is set from the presenter's value,
                    // so this update is not sent straight back through presenter.setTime.
                    timePicker.setOnTimeChangedListener(null)
                    // Minutes round down to the step: 10:37 gives position 37 / 5 = 7, shown as
                    // 35.
                    timePicker.currentMinute = calendar.get(Calendar.MINUTE) / TIME_PICKER_INTERVAL
                    timePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                    timePicker.setOnTimeChangedListener { timePicker, h, m -> onTimeChangedListener(timePicker, h, m) }
                },

            presenter.error
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { optionalError ->
                    setTime.isEnabled = !optionalError.isPresent
                    // Any present error disables the set button and shows its message. An empty
                    // error hides the text again.
                    val textView = view.error
                    textView.visibleOrGone(optionalError.isPresent)
                    optionalError.ifPresent { textView.text = getString(it) }
                }
        )
    }

    override fun onCreateDialog(tag: String): Dialog {
        return when (tag) {
            DATE_PICKER -> {
                val max = Calendar.getInstance()
                    .apply { add(Calendar.HOUR, 1) }

                val availableTimes = presenter.availableTimes
                // The dialog opens on the first available time, or on today when the list is
                // empty.
                val now = Calendar.getInstance().apply {
                    availableTimes.firstOrNull()?.let { time = it }
                }
                DatePickerDialog(
                    activity,
                    { _, year, month, day -> presenter.setDate(year, month, day) },
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DATE)
                ).apply {
                    // The first entry is taken as the earliest allowed date and the last as the
                    // latest, so the list is expected in ascending order. With no times, the
                    // dialog has no limits.
                    if(availableTimes.isNotEmpty()) {
                        datePicker.minDate = availableTimes.first().time
                        datePicker.maxDate = availableTimes.last().time
                    }
                }
            }
            else -> throw Exception("Unknown tag for dialog")
        }
    }

    internal fun onTimeChangedListener(timePicker: TimePicker, h: Int, m: Int) {
        // m is a picker position, not a minute: position 7 sends 35 minutes.
        presenter.setTime(h, m * TIME_PICKER_INTERVAL)
    }

    // Limits the minute picker to 5-minute steps and centres the text of the system pickers
    private fun setTimePickerInterval(timePicker: TimePicker) {
        try {
            // The minute, hour and AM/PM pickers are found through platform ids inside the
            // TimePicker. If a lookup or cast fails, the catch below logs it and the picker keeps
            // its default behaviour.
            val minutePicker = timePicker.findViewById<View>(Resources.getSystem().getIdentifier("minute", "id", "android")) as NumberPicker
            minutePicker.minValue = 0
            minutePicker.maxValue = TIME_PICKER_MAX
            // Produces "00", "05" … "55", twelve labels matching positions 0 to TIME_PICKER_MAX.
            val displayedValues = (0 until 60 step TIME_PICKER_INTERVAL).map { String.format("%02d", it) }

            minutePicker.displayedValues = displayedValues.toTypedArray()

            val dateAndTime = listOf(
                minutePicker,
                timePicker.findViewById<View>(Resources.getSystem().getIdentifier("hour", "id", "android")) as NumberPicker,
                timePicker.findViewById<View>(Resources.getSystem().getIdentifier("amPm", "id", "android")) as NumberPicker
            )

            // Each inner number picker's input text view is centred and redrawn.
            dateAndTime.forEach { picker ->
                val item = picker.findViewById<View>(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android")) as TextView
                item.textAlignment = View.TEXT_ALIGNMENT_CENTER
                item.invalidate()
            }
        } catch (e: Exception) {
            // Failures are only logged, so the view still works without the five-minute steps.
            Log.e(this::class.simpleName ?: "Anonymous", "Exception: $e")
        }
    }

}
