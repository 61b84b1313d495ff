/*
 * Runs the screen where a rider picks a route and time and submits a scheduled pickup. The shared
 * route and time subjects feed two derived streams: one gates the schedule button and one fetches
 * a fare estimate. Submitting first cancels the trip being edited, if there is one, and then
 * creates the new ride. If creation fails, the cancelled ride is recreated from the stored
 * details. Success is passed to the handler, and any failure becomes a readable message on
 * errorText.
 */
package com.dorbetix.dorbetix.workflows.schedule

import android.util.Log
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.RideModel
import com.dorbetix.model.business.RouteDetails
import com.dorbetix.model.business.ScheduleModel
import com.dorbetix.model.business.ScheduleRide
import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.model.util.Optional
import com.dorbetix.model.util.letBoth
import com.dorbetix.model.util.parseUtcDate
import com.dorbetix.model.util.toFormat
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A non-null scheduleDetails means an existing trip is being edited; its tripId is cancelled
 * before the replacement is created, and it is replaced after a successful recreation.
 */
class SchedulePresenter(
        val title: String,
        var scheduleDetails: ScheduleDetails? = null,
        val routeDetails: BehaviorSubject<RouteDetails>,
        val time: BehaviorSubject<Optional<Date>>,
        private val rideModel: RideModel,
        private val androidModel: AndroidModel,
        internal val scheduleModel: ScheduleModel,
        handler: Events
) : BasePresenter<SchedulePresenter.Events>(handler) {
    interface Events {
        fun editRoute(focusOnIdResource: Int)
        fun editTime()
        fun schedulePickup(scheduleRide: ScheduleRide)
    }

    /**
     * False while a cancel/create request is in flight, and true again on success, on error or on
     * detach.
     */
    val scheduleButtonEnabled: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)
    /**
     * Emits true only when a time is chosen, both source and destination are set and no request is
     * running; for example, a chosen time with a missing destination gives false.
     */
    val timeAndRoute: Observable<Boolean> = Observable.combineLatest(
            routeDetails,
            time,
            scheduleButtonEnabled,
            Function3 { rd: RouteDetails, t: Optional<Date>, buttonEnabled: Boolean -> t.isPresent && rd.src != null && rd.dst != null && buttonEnabled }
    )
    /**
     * switchMap drops the estimate request for the previous route, so a stale fare cannot arrive
     * after a newer route is set; without both endpoints it emits None right away.
     */
    val fare: Observable<Optional<Int>> = routeDetails.switchMap {
        if (it.src != null && it.dst != null) rideModel.getFareEstimate(it, false).toObservable()
        else Observable.just(Optional.None)
    }
    /**
     * A PublishSubject, so a subscriber attached after an error does not receive it.
     */
    val errorText: PublishSubject<String> = PublishSubject.create<String>()

    /**
     * Re-enables the button so the screen is usable again after reattach, even if it detached
     * mid-request.
     */
    override fun onDetach() {
        super.onDetach()
        scheduleButtonEnabled.onNext(true)
    }

    fun schedulePickup() {
        // Nothing is sent while no time is chosen.
        letBoth(routeDetails.value, time.value) { routeDetails, t ->
            t.ifPresent { time ->
                val cancelCurrentRide =
                        if (scheduleDetails != null) scheduleModel.cancelRide(scheduleDetails?.tripId ?: throw NullPointerException())
                        else Completable.complete()

                // Disabling here turns timeAndRoute false, so a second tap cannot start a parallel
                // cancel/create.
                scheduleButtonEnabled.onNext(false)
                // toSingleDefault turns the finished cancel into a value so the create can follow
                // it in order. If the cancel fails, the create never runs. If the create fails,
                // doOnError restores the old trip before the error reaches the subscriber.
                addDisposable(
                        cancelCurrentRide
                                .toSingleDefault(true)
                                // if the new ride can't be created, restore the one that was cancelled
                                .flatMap { scheduleModel.createRide(routeDetails, time).doOnError { recreateCancelledRide() } }
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        { scheduledRide ->
                                            handler.schedulePickup(scheduledRide)
                                            scheduleButtonEnabled.onNext(true)
                                        },
                                        { error ->
                                            scheduleButtonEnabled.onNext(true)
                                            when (error) {
                                                is HttpException -> {
                                                    // The error body is read and consumed here.
                                                    val errorString = error.response()?.errorBody()?.string()
                                                    // Missing bodies, non-JSON bodies and bodies without
                                                    // an error_string key all fall back to "Unknown
                                                    // error"; a body of {"error_string":"Too late"}
                                                    // yields "Too late".
                                                    val message = try {
                                                        errorString?.let { JSONObject(it).get("error_string") as String? }
                                                    } catch (e: JSONException) {
                                                        null
                                                    } ?: "Unknown error"
                                                    Log.e(this::class.simpleName ?: "Anonymous", "Couldn't schedule pickup " + message)
                                                    errorText.onNext(message)
                                                }
                                                is RNException -> {
                                                    Log.e(this::class.simpleName ?: "Anonymous", "Couldn't schedule pickup " + error.message)
                                                    errorText.onNext(error.message)
                                                }
                                                else -> {
                                                    Log.e(this::class.simpleName ?: "Anonymous", "Couldn't schedule pickup " + error.message)
                                                    errorText.onNext(error.message ?: "Unknown error")
                                                }
                                            }
                                        }
                                )
                )
            }
        }
    }

    /**
     * Only acts when an edited trip was cancelled. It recreates that trip with its original route
     * and time, then stores the new trip's id so a later retry cancels the recreated trip.
     * Failures are only logged.
     */
    internal fun recreateCancelledRide() {
        scheduleDetails?.let { originalDetails ->
            addDisposable(
                    scheduleModel.createRide(originalDetails.routeDetails, originalDetails.time ?: throw NullPointerException())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    {
                                        scheduleDetails = ScheduleDetails(
                                                it.id,
                                                RouteDetails(it.srcAddress(), it.dstAddress()),
                                                parseUtcDate(it.scheduledTime)
                                        )
                                    },
                                    { error ->
                                        Log.e(this::class.simpleName ?: "Anonymous", error.message.toString())
                                    }
                            )
            )
        }
    }

    /**
     * Compares year and day-of-year in the device's calendar. Adding one day to now handles year
     * rollover, because the last day of a year is followed by day 1 of the next. A same-day 3:05
     * PM gives the today string plus ", 3:05pm", and other days use the full month/day/year
     * pattern. AM and PM are lowercased in both forms.
     */
    fun formatDate(date: Date): String {
        val requestedDate = Calendar.getInstance().apply { time = date }
        val now = Calendar.getInstance()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }

        val sameDate = { day1: Calendar, day2: Calendar ->
            day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)
                    && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR)
        }
        val today = sameDate(now, requestedDate)
        val tomorrowString = sameDate(tomorrow, requestedDate)
        return if (today || tomorrowString) {
            val time = SimpleDateFormat("h:mma", Locale.getDefault()).format(date)
                    .replace("AM", "am").replace("PM", "pm")
            val day = androidModel.getString(if (today) R.string.schedule_today else R.string.schedule_tomorrow)
            "$day, $time"
        } else date.toFormat("MMM d, yyyy h:mma").replace("AM", "am").replace("PM", "pm")
    }
}
