/*
 * Presenter for a scheduled rental that is under way. Lock and unlock requests are passed straight
 * to the handler. doStart records a timestamp, and isAfterParkDelay compares it with the clock to
 * tell whether 45 seconds have passed. Cancelling the rental works like a guarded single request:
 * the disposable field blocks re-entry through ifNullOrDisposed. Status is pushed on dialogStatus,
 * and the handler's onCancel is called on success.
 */
package com.dorbetix.dorbetix.workflows.schedule

import android.util.Log

import com.dorbetix.model.business.ScheduleModel
import com.dorbetix.model.business.ScheduledRental
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus
import com.dorbetix.dorbetix.workflows.ondemand.TripDurationEvents

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

/**
 * 45,000 ms, i.e. 45 seconds after the last doStart.
 */
private const val PARK_AFTER_START_DELAY = 45000L
private const val STATE_LAST_START = "lastStart"

class ScheduledRentalTripDurationPresenter(
    val car: SingleSubject<DriveCar>,
    val scheduledDrive: ScheduledRental,
    private val scheduleModel: ScheduleModel,
    handler: TripEvents
) : BasePresenter<ScheduledRentalTripDurationPresenter.TripEvents>(handler) {

    private var lastStart = 0L
    private var time: Long = -1L
    private var timer: Disposable? = null

    internal var cancelScheduledRentalDisposable: Disposable? = null

    val showCancelDialog = PublishSubject.create<Boolean>()
    val carImage = PublishSubject.create<String>()
    val dialogStatus = PublishSubject.create<DialogStatus>()
    /**
     * Starts at 0 and replays its latest value to each new subscriber.
     */
    val timeLong = BehaviorSubject.createDefault(0L)

    fun doStart() {
        lastStart = System.currentTimeMillis()
    }

    /**
     * lastStart starts at 0, so this is true until doStart is first called. After doStart at time
     * t, it is false at t+30 s and true at t+46 s.
     */
    fun isAfterParkDelay() = lastStart + PARK_AFTER_START_DELAY < System.currentTimeMillis()

    interface TripEvents: TripDurationEvents {
        fun endReservation()
    }

    override fun onAttach() {
        super.onAttach()
    }

    override fun onDetach() {
        super.onDetach()
    }

    fun showCancelDialog() {
        showCancelDialog.onNext(true)
    }

    fun hideCancelDialog() {
        showCancelDialog.onNext(false)
    }

    fun onLock(endTrip: Boolean){
        handler.onLock(endTrip)
    }

    fun onUnlock(){
        handler.onUnlock()
    }

    fun cancelScheduledDrive() {
        ifNullOrDisposed(cancelScheduledRentalDisposable) {
            dialogStatus.onNext(DialogStatus.Loading)
            // Requires rentalId to be non-null, since !! throws a NullPointerException otherwise.
            // Loading has already been emitted by then. Errors only set Error and log.
            cancelScheduledRentalDisposable = scheduleModel.cancelRental(scheduledDrive.rentalId!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        dialogStatus.onNext(DialogStatus.Success)
                        handler.onCancel()
                    },
                    {
                        dialogStatus.onNext(DialogStatus.Error)
                        Log.e(this::class.simpleName ?: "Anonymous", "Couldn't cancel scheduled rental")
                    }
                )
        }
    }
}
