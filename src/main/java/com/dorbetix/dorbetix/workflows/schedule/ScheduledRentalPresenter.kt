/*
 * Backs the screen for one scheduled rental. On attach it looks up the rental's vehicle type among
 * the drive model's car types and pushes that type's image URL and model name into behavior
 * subjects, so a view that subscribes later still gets them. The format helpers turn UTC timestamp
 * strings and fares into display text. Cancelling goes through the schedule model and reports
 * Loading, then Success or Error, on dialogStatus. On success it also calls the handler's
 * rentalCanceled. The cancel subscription is kept in a field, guarded by ifNullOrDisposed, and
 * disposed on detach.
 */
package com.dorbetix.dorbetix.workflows.schedule

import android.annotation.SuppressLint
import android.os.Build
import android.text.Editable
import android.text.SpannableStringBuilder
import android.util.Log

import com.dorbetix.model.business.DriveModel
import com.dorbetix.model.business.ScheduleModel
import com.dorbetix.model.business.ScheduledRental
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.parseUtc
import com.dorbetix.model.util.parseUtcDate
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.TimeZone

class ScheduledRentalPresenter(
    val isEdit: Boolean = false,
    val scheduledRental: ScheduledRental,
    val driveModel: DriveModel,
    private val scheduleModel: ScheduleModel,
    handler: Events
) : BasePresenter<ScheduledRentalPresenter.Events>(handler) {

    interface Events {
        fun editRental(scheduledRental: ScheduledRental)
        fun rentalCanceled()
    }

    /**
     * A PublishSubject replays nothing, so a view must subscribe before showCancelDialog or
     * hideCancelDialog is called to see true or false.
     */
    val showCancelDialog = PublishSubject.create<Boolean>()
    val dialogStatus = PublishSubject.create<DialogStatus>()
    // The car types often answer from the cache before the view subscribes: the last value stays.
    val carImage = BehaviorSubject.create<String>()
    val carModel = BehaviorSubject.create<String>()

    internal var cancelScheduledRentalDisposable: Disposable? = null

    override fun onAttach() {
        getCarTypeData(scheduledRental.vehicleTypeId)
        super.onAttach()
    }

    override fun onDetach() {
        super.onDetach()
        cancelScheduledRentalDisposable?.dispose()
    }

    fun showCancelDialog() {
        showCancelDialog.onNext(true)
    }

    fun hideCancelDialog() {
        showCancelDialog.onNext(false)
    }

    fun cancelScheduledRental() {
        ifNullOrDisposed(cancelScheduledRentalDisposable) {
            dialogStatus.onNext(DialogStatus.Loading)
            // observeOn puts both callbacks on the main thread. On failure the status becomes
            // Error and a line is logged, but the handler is not told.
            cancelScheduledRentalDisposable = scheduleModel.cancelRental(scheduledRental.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        dialogStatus.onNext(DialogStatus.Success)
                        handler.rentalCanceled()
                    },
                    {
                        dialogStatus.onNext(DialogStatus.Error)
                        Log.e(this::class.simpleName ?: "Anonymous", "Couldn't cancel scheduled rental")
                    }
                )
        }
    }

    /**
     * Parses the UTC string, then prints it in the device's default time zone. Day and month names
     * come out in US English and are upper-cased for display.
     */
    fun formatDate(rawStartDate: String): Editable {
        val sdf = SimpleDateFormat("EEE MMM dd, yyyy", Locale.US)
        sdf.timeZone = TimeZone.getDefault()
        val startDate = sdf.format(rawStartDate.parseUtc())
        return SpannableStringBuilder(startDate.toUpperCase())
    }

    fun formatTime(rawStartTime: String): Editable {
        // A start at five past three in the afternoon prints as "3:05PM" and is lower-cased to
        // "3:05pm".
        val sdf = SimpleDateFormat("h:mma", Locale.US)
        sdf.timeZone = TimeZone.getDefault()
        val startTime = sdf.format(rawStartTime.parseUtc())
        return SpannableStringBuilder(startTime.toLowerCase())
    }

    /**
     * CEILING rounds toward positive infinity, so 12.341 gives "12.35", 12.3 gives "12.30" and
     * -1.235 gives "-1.23".
     */
    fun formatFare(rawFare: Double): String {
        val decimal = DecimalFormat("0.00")
        decimal.roundingMode = RoundingMode.CEILING
        return decimal.format(rawFare)
    }

    /**
     * Counts whole days between the two timestamps and drops any partial day. An end time before
     * the start gives a negative count.
     */
    fun getDayCount(startTime: String, endTime: String): Long {
        return if (Build.VERSION.SDK_INT >= 26) {
            val formatter = DateTimeFormatter.ISO_DATE_TIME
            // With ISO_DATE_TIME, parsing into a LocalDateTime keeps the wall-clock fields and
            // drops any offset or zone in the string.
            val localDate1 = LocalDateTime.parse(startTime, formatter)
            val localDate2 = LocalDateTime.parse(endTime, formatter)
            ChronoUnit.DAYS.between(localDate1, localDate2)
        } else {
            // java.time is unavailable below API 26
            val d1 = startTime.parseUtcDate()
            val d2 = endTime.parseUtcDate()

            //in milliseconds
            val diff = d2.time - d1.time

            // There are 86,400,000 ms in a day, and integer division truncates. For example, 47
            // hours (169,200,000 ms) gives 1.
            diff / (24 * 60 * 60 * 1000)
        }
    }

    fun getPickupLocation(): String {
        // Falls back from the formatted address to the raw address, then to an empty string.
        return scheduledRental.startLocation.formattedAddress ?: scheduledRental.startLocation.address ?: ""
    }

    @SuppressLint("CheckResult")
    private fun getCarTypeData(vehicleTypeId: String) {
        // first throws NoSuchElementException when no car type has this id. That goes to the error
        // callback, so only a warning is logged and the subjects get no value. With no observeOn,
        // values are pushed on whatever thread the source emits on.
        driveModel.getCarTypes()
            .map { carTypes -> carTypes.first { carType -> carType.id == vehicleTypeId } }
            .subscribe(
                { carType ->
                    carImage.onNext(carType.vehicleImageURL ?: "")
                    carModel.onNext(carType.model ?: "")
                },
                {
                    Log.w(this::class.simpleName ?: "Anonymous", "Unable to get image Url: ${it.message}")
                })
    }
}
