package com.dorbetix.dorbetix.workflows.schedule

import com.dorbetix.model.business.ScheduleModel
import com.dorbetix.model.business.ServiceTimeModel
import com.dorbetix.model.business.ServiceWeeklySchedule
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.log
import com.dorbetix.model.util.optional
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Calendar
import java.util.Date

/**
 * Serves both as the lead time ahead of now and as the conflict window around each scheduled ride.
 */
private const val RANGE = 25 * 60 * 1000 // 25 minutes in milliseconds

/**
 * A presenter for the 'Schedule Time' screen
 */
class ScheduleTimePresenter(
        val isEdit: Boolean = false,
        private val time: BehaviorSubject<Optional<Date>>,
        model: ScheduleModel,
        serviceTimeModel: ServiceTimeModel,
        handler: ScheduleTimePresenter.Events) : BasePresenter<ScheduleTimePresenter.Events>(handler) {

    interface Events

    /**
     * The date and time selected by the user.
     */
    val userTime: BehaviorSubject<Date> = BehaviorSubject.createDefault(
            if (time.value == null || time.value == Optional.None) initialDate() else time.value?.valueOrNull
    )

    /**
     * The set of times that are available for scheduling based on the
     * service schedule.
     */
    var availableTimes: Set<Date> = VirtualDates()
        private set(value) {
            // Re-emitting userTime makes error recompute against the new set.
            field = value
            userTime.onNext(userTime.value ?: initialDate())
        }

    /**
     * The set of dates that already have a ride scheduled.
     */
    private var scheduledRides: List<Date> = listOf()
        set(value) {
            field = value
            userTime.onNext(userTime.value ?: initialDate())
        }

    /**
     * The subscription used to tell RxJava we want to
     * receive updates on the available times.
     */
    private val availableTimesSubscription = model.getAvailableTimes().observeOn(AndroidSchedulers.mainThread()).doAfterSuccess {
        availableTimes = it
    }

    /**
     * The subscription used to tell RxJava of scheduled rides times.
     */
    private val scheduledRidesSubscription = model.getScheduledRides().observeOn(AndroidSchedulers.mainThread()).doAfterSuccess {
        // On failure the list stays empty, so no ride conflicts are reported.
        scheduledRides = it.map { it.scheduledDate() }
    }.onErrorReturn { listOf() }

    /**
     * An error that will arise if the user selects an
     * invalid time.
     */
    val error = userTime.map {
        // A time is valid only if available and not within RANGE of any scheduled ride, both ends
        // inclusive; an unavailable time gives schedule_conflict_error, an available time near a
        // ride gives schedule_times_error.
        if (availableTimes.contains(it) && !scheduledRides.any { scheduledTime ->
                    (it.time <= scheduledTime.time + RANGE &&
                            it.time >= scheduledTime.time - RANGE)
                })
            Optional.None
        else if (!availableTimes.contains(it))
            Optional.Some(R.string.schedule_conflict_error)
        else
            Optional.Some(R.string.schedule_times_error)
    }


    init {
        serviceTimeModel.getRideServiceSchedule().subscribe(
                { if (availableTimes is VirtualDates) availableTimes = VirtualDates(it) },
                { it.log(this::class.simpleName ?: "Anonymous", "Couldn't get ride schedule service")})
    }

    /**
     * Updates the [userTime] property field with the given date.
     */
    fun setDate(year: Int, month: Int, day: Int) {
        val cal = Calendar.getInstance()
        // Keeps the current time of day while the date changes.
        cal.time = userTime.value ?: initialDate()
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.YEAR, year)
        // Calendar months are zero-based, so month must be too.
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, day)
        userTime.onNext(cal.time)
    }

    /**
     * Updates the [userTime] property field with the given time.
     */
    fun setTime(hour: Int, minute: Int) {
        val cal = Calendar.getInstance()
        cal.time = userTime.value ?: initialDate()
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        userTime.onNext(cal.time)
    }

    /**
     * When the user sets the date and time, propagate that back to
     * the passed in Behavior Subject, and then go back.
     */
    fun setTime() {
        time.onNext(userTime.value.optional())
        handleBack()
    }

    override fun onAttach() {
        super.onAttach()
        addDisposable(availableTimesSubscription.subscribe({}, { it.log(this::class.simpleName ?: "Anonymous") }))
        addDisposable(scheduledRidesSubscription.subscribe())
    }

    /**
     * Gives the current time with seconds and milliseconds truncated,
     * moved [RANGE] ahead and rounded up to the next five minutes.
     */
    private fun initialDate(): Date {
        val cal = Calendar.getInstance()
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Adds RANGE plus the minutes up to the next multiple of five; at 10:07 that is 25 + 3,
        // giving 10:35, and at 10:05 a full 5 is added, also giving 10:35.
        cal.timeInMillis += RANGE + (5 - (cal.get(Calendar.MINUTE) % 5)) * 60 * 1000
        return Date().also { it.time = cal.timeInMillis }
    }

    private inner class VirtualDates(private val schedule: ServiceWeeklySchedule? = null): Set<Date> {
        override val size: Int
            get() = 0

        /**
         * Captured once at construction, so later contains checks compare against creation time
         * plus RANGE.
         */
        private val now = System.currentTimeMillis() + RANGE

        override fun contains(element: Date): Boolean {
            // With no schedule yet, nothing is available and error stays set.
            return schedule != null &&
                    schedule.isServiceAvailable(element.time) &&
                    element.time > now
        }

        override fun containsAll(elements: Collection<Date>): Boolean {
            return elements.filter { !contains(it) }.isEmpty()
        }

        override fun isEmpty(): Boolean {
            return false
        }

        /**
         * Yields just two dates: the initial date and the same moment seven days later.
         */
        override fun iterator(): Iterator<Date> {
            val cal = Calendar.getInstance()
            cal.time = initialDate()
            val till = cal.clone() as Calendar
            till.add(Calendar.DAY_OF_YEAR, 7)
            return listOf(cal.time, till.time).iterator()
        }
    }
}
