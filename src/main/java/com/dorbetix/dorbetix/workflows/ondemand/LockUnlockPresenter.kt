/*
 * Sends a remote lock or unlock command and turns its outcome into progress messages for the view.
 * doTask starts a 30-second timeout, listens to rental updates and sends the subclass's command;
 * once the send succeeds, a 25-second fallback timer reports success if no result arrives first.
 * Rental results map to success, success with an unconfirmed note, or error. Each outcome calls
 * disposeListeners so the other paths stay quiet, and the subclass's success or failure runs 4
 * seconds after the matching message.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.annotation.VisibleForTesting.PRIVATE
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.ActiveRental
import com.dorbetix.model.business.CarCommand
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.DoorStatus
import com.dorbetix.model.services.dorbetix.channels.RemoteControlResult
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.dorbetix.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.TimeUnit.SECONDS

abstract class LockUnlockPresenter<T>(
        car: SingleSubject<DriveCar>,
        unlockModel: RentalModel,
        android: AndroidModel,
        handler: T)
    : InProgressPresenter<T>(car, unlockModel, android, handler) {

    var rentalDisposable: Disposable? = null
    /**
     * Only lets a new send start when no earlier send is still live, so repeated doTask calls do
     * not issue the command twice.
     */
    var rcActionDisposable: Disposable? = null
    var rcResultDisposable: Disposable? = null
    var rcTimerDisposable: Disposable? = null
    /**
     * Set to -1 before any task runs; each doTask overwrites it with the task's start time, which
     * later filters the rental updates.
     */
    private var taskTimestamp = -1L

    override fun onDetach() {
        disposeListeners()
        super.onDetach()
    }

    override fun doTask() {

        startTimeout()

        // The time is recorded before observeRental subscribes, so the first rental update is
        // already filtered and a leftover result from an earlier command is not handled.
        taskTimestamp = System.currentTimeMillis()

        observeRental()

        // With no command, nothing is sent, but the rental listener and the 30-second timeout
        // still run.
        command?.let {

            rcActionDisposable.ifNullOrDisposed {
                // Each retry is logged with its attempt index and error message; only an error
                // that survives retryHandler reaches the error branch.
                rcActionDisposable = rentalModel.remoteControlAction(it).retryWhen { o ->
                    o.retryHandler(4, 1) { e, i -> Log.i(this::class.simpleName ?: "Anonymous", "lock/unlock retry $i -> ${e.message}") }
                }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ successStepOne() }, {
                            handleError(it)
                            // Stops the rental listener and the timeout too, so a later rental
                            // update or TIMEOUT message cannot follow the error.
                            disposeListeners()
                        })
            }
        }
    }

    private fun observeRental() {

        rcResultDisposable.ifNullOrDisposed {

            rcResultDisposable = rentalModel.getRental().subscribe({ status ->
                if (status is ActiveRental) {

                    val rc = status.command ?: return@subscribe

                    // only react to commands issued after this task started
                    if (rc.timestamp > taskTimestamp) handleResult(status)
                }
            }, { e -> e.log(this::class.simpleName ?: "Anonymous") })
        }
    }

    @VisibleForTesting(otherwise = PRIVATE)
    fun handleResult(status: ActiveRental) {

        val result = status.command?.result

        // A null or unlisted result does nothing, and the listeners stay subscribed to wait for a
        // later update.
        when(result) {
            RemoteControlResult.SUCCESS -> {
                successStepTwo()
                disposeListeners()
            }

            RemoteControlResult.FAILED -> {
                // A failed command whose door status still reads LOCKED counts as success.
                if(status.command?.doorStatus == DoorStatus.LOCKED) {
                    successStepTwo()
                } else {
                    handleError()
                }
                disposeListeners()
            }

            RemoteControlResult.REJECTED -> {
                handleError()
                disposeListeners()
            }

            // Counts as success, but with a note that the car has not confirmed the action.
            RemoteControlResult.TIMEDOUT -> {
                val message = androidModel.getString(R.string.remote_control_unconfirmed)
                successStepTwo(message)
                disposeListeners()
            }
            else -> {}
        }
    }

    @VisibleForTesting(otherwise = PRIVATE)
    fun successStepOne() {

        // This fallback runs only if no rental result has called disposeListeners within 25
        // seconds, which is less than the 30-second timeout.
        rcTimerDisposable = Observable.timer(25, SECONDS).take(1).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    successStepTwo()
                    disposeListeners()
                }
    }

    @VisibleForTesting(otherwise = PRIVATE)
    fun successStepTwo(subMessage: String? = null) {

        state.onNext(ProgressMessage(ProgressResult.SUCCESS, subMessage))

        // success() runs 4 s after the message is emitted, unless the view leaves before: a
        // detached presenter reports no outcome to the workflow, which may have moved on.
        addDisposable(Observable.timer(4, SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { success() })
    }

    @VisibleForTesting(otherwise = PRIVATE)
    fun handleError(error: Throwable? = null) {

        // With no throwable, as from handleResult, the text is just "Error".
        var subMessage = error?.localizedMessage ?: "Error"

        // For example, a message beginning "Unable to resolve host" is shown as "Network Error".
        if (subMessage.startsWith("Unable to resolve host")) subMessage = "Network Error"

        state.onNext(ProgressMessage(ProgressResult.FAILED, subMessage))

        addDisposable(Observable.timer(4, SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { failure() })
    }

    private fun startTimeout() {

        // Disposing the previous timer first keeps repeated doTask calls from stacking several
        // TIMEOUT messages.
        requestTimeoutDisposable?.dispose()

        val timer = Single.timer(30, SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { state.onNext(ProgressMessage(ProgressResult.TIMEOUT)) },
                        { e -> e.log(this::class.simpleName ?: "Anonymous", "time out failed") }
                )

        requestTimeoutDisposable = addDisposable(timer)
    }

    @VisibleForTesting(otherwise = PRIVATE)
    fun disposeListeners() {

        // The 4-second timers from successStepTwo and handleError are not disposed here, so the
        // pending success or failure still runs.
        rcActionDisposable?.dispose()
        rcResultDisposable?.dispose()
        rcTimerDisposable?.dispose()
        rentalDisposable?.dispose()
        requestTimeoutDisposable?.dispose()
    }

    abstract var command: CarCommand?

    abstract fun success()

    abstract fun failure()
}
