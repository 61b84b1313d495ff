/*
 * Drives the in-trip screen by showing elapsed trip time and routing rental status changes to the
 * handler. onAttach subscribes to two rental streams, and on either one Ended calls onEnded with
 * its rental id while Cancelled calls onCancel. The getRental stream also restarts a one-second
 * ticker when the booked time changes, and it reports parking only after the post-start delay.
 * doStart records the start moment, which survives recreation through the saved Bundle.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.os.Bundle

import com.dorbetix.model.business.Booked
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.Ended
import com.dorbetix.model.business.Parked
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

private const val STATE_LAST_START = "lastStart"

private const val PARK_AFTER_START_DELAY = 45000L

class TripDurationPresenter(
    val car: SingleSubject<DriveCar>,
    private val model: RentalModel,
    handler: TripDurationEvents
) : BasePresenter<TripDurationEvents>(handler) {

    val timeLong = BehaviorSubject.createDefault<Long>(0)
    private var timer: Disposable? = null
    /**
     * Holds the last bookedTime seen, or -1 for none. onAttach and onDetach reset it so the next
     * Booked status always restarts the ticker, while repeats of the same time leave it running.
     */
    private var time = -1L
    private var lastStart = 0L

    fun doStart() {
        lastStart = System.currentTimeMillis()
    }

    /**
     * Returns true once more than 45 s have passed since doStart. With lastStart at 1,000,000 ms
     * it is false at 1,045,000 and true at 1,045,001. Before doStart, lastStart is 0, so it is
     * true.
     */
    fun isAfterParkDelay(): Boolean {
        return lastStart + PARK_AFTER_START_DELAY < System.currentTimeMillis()
    }

    override fun onAttach() {
        timeLong.onNext(0)
        time = -1

        val d1 = model.getRental()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ event ->
                when (event) {
                    is Ended -> {
                        handler.onEnded(event.rentalId)
                    }
                    is Cancelled -> {
                        handler.onCancel()
                    }
                    is Booked -> {

                        if (event is Parked && isAfterParkDelay()) {
                            handler.onParked()
                        }
                        if (event.bookedTime != time) {
                            time = event.bookedTime
                            timer?.dispose()
                            timer = startTimer(formatTime(time))
                        }
                    }
                    else -> {}
                }
            }, {
                it.log(this::class.simpleName ?: "Anonymous", "Trip Duration")
            })

        // This stream has no observeOn, so its handler calls run on whatever thread
        // getLatestRental emits on.
        val d2 = model.getLatestRental().subscribe({ event ->
            when (event) {
                is Ended -> {
                    handler.onEnded(event.rentalId)
                }
                is Cancelled -> {
                    handler.onCancel()
                }
                else -> {}
            }
        }, { throwable ->
            throwable.log(this::class.simpleName ?: "Anonymous", "error fetching latest rental")
        })

        addDisposables(d1, d2)

    }

    override fun onDetach() {
        super.onDetach()
        // timer is not among the disposables passed to addDisposables, so it is disposed here.
        timer?.dispose()
        time = -1
    }

    override fun onSaveState(outState: Bundle) {
        outState.putLong(STATE_LAST_START, lastStart)
    }

    override fun onRestoreState(state: Bundle) {
        lastStart = state.getLong(STATE_LAST_START)
    }

    fun onLock(endTrip: Boolean) {
        handler.onLock(endTrip)
    }

    fun onUnlock() {
        handler.onUnlock()
    }

    /**
     * formatTime turns the millisecond booked time into seconds elapsed. A booking 90,000 ms old
     * gives 90, and the ticker emits 90, 91, 92 and so on each second.
     */
    private fun startTimer(startTime: Long): Disposable {
        return Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                timeLong.onNext(it + startTime)
            }
    }

    private fun formatTime(startTime: Long): Long {
        return (System.currentTimeMillis() - startTime) / 1000
    }
}
