/*
 * Presents one scheduled ride. It forwards edit requests to the handler, cancels the ride through
 * ScheduleModel, and formats raw start dates, times and fares for display. A cancel drives
 * dialogStatus from Loading to either Success or Error, and the handler hears rideCancelled only
 * after a success. showCancelDialog is a toggle stream that the view subscribes to, and the
 * presenter keeps no dialog state of its own. The cancel subscription is kept in a field so that
 * onDetach can dispose it.
 */
package com.dorbetix.dorbetix.workflows.schedule

import android.util.Log
import com.dorbetix.model.business.ScheduleModel
import com.dorbetix.model.business.ScheduleRide
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.parseUtc
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class ScheduledRidePresenter(
        val isEdit: Boolean = true,
        val scheduleRide: ScheduleRide,
        private val scheduleModel: ScheduleModel,
        handler: Events
) : BasePresenter<ScheduledRidePresenter.Events>(handler) {

    interface Events {
        fun editRide(scheduleRide: ScheduleRide)
        fun rideCancelled()
        fun showTrips()
    }

    private var cancelScheduledRideDisposable: Disposable? = null

    val showCancelDialog = PublishSubject.create<Boolean>()
    val dialogStatus = PublishSubject.create<DialogStatus>()

    override fun onDetach() {
        super.onDetach()
        cancelScheduledRideDisposable?.dispose()
    }

    fun editRide() {
        handler.editRide(scheduleRide)
    }

    fun cancelScheduledRide() {
        // Loading is emitted before the request starts. Results are observed on the main thread,
        // so the dialog status and the handler are only touched from the UI thread.
        cancelScheduledRideDisposable.ifNullOrDisposed {
            dialogStatus.onNext(DialogStatus.Loading)
            cancelScheduledRideDisposable = scheduleModel.cancelRide(scheduleRide.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        dialogStatus.onNext(DialogStatus.Success)
                        handler.rideCancelled()
                    }, {
                        dialogStatus.onNext(DialogStatus.Error)
                        Log.e(this::class.simpleName ?: "Anonymous", "Couldn't cancel scheduled ride")
                    })
        }
    }

    fun showCancelDialog() {
        showCancelDialog.onNext(true)
    }

    fun hideCancelDialog() {
        showCancelDialog.onNext(false)
    }

    fun formatStartDate(rawStartDate: String): String {
        val formatter = SimpleDateFormat("EEE MMM dd, yyyy", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        // Weekday and month names are fixed to US English and then uppercased, and the parsed
        // instant is shown in the device's default time zone.
        return formatter.format(rawStartDate.parseUtc()).toUpperCase()
    }

    fun formatStartTime(rawStartTime: String): String {
        val formatter = SimpleDateFormat("h:mma", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        // A time renders as, for example, 3:05PM and is then lowercased to 3:05pm.
        return formatter.format(rawStartTime.parseUtc()).toLowerCase()
    }

    fun formatFare(rawFare: Double): String {
        val decimalFormat = DecimalFormat("0.00")
        // CEILING rounds toward positive infinity, so 12.341 becomes $12.35 rather than $12.34;
        // the decimal separator follows the default locale.
        decimalFormat.roundingMode = RoundingMode.CEILING
        return "$${decimalFormat.format(rawFare)}"
    }

}
