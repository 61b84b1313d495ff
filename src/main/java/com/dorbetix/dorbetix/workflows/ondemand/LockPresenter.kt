/*
 * Listens on the main thread to the rental model's failed-check results, picks the checks that
 * matter for the current command, runs the inherited task on the first result and reports failures
 * on later ones. Lock outcomes go to the handler, which gets the command only on success.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CarCommand
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.SingleSubject

class LockPresenter(
        car: SingleSubject<DriveCar>,
        unlockModel: RentalModel,
        android: AndroidModel,
        handler: LockEvents

) : LockUnlockPresenter<LockEvents>(car, unlockModel, android, handler) {

    override var command: CarCommand? = null
    private var didTask = false

    /**
     * Only passed through to onCheckResults; this class never sets it.
     */
    var isParked = false

    override fun doTask() {
        // Reset so that each call treats its next first emission as a replay and runs the command
        // again.
        didTask = false
        addDisposables(rentalModel.checkFailResults()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { checkFailResults ->
                    val failures = when (command) {
                        // Any command other than PARK or END_BOOKING, null included, merges both
                        // check lists, with duplicates dropped by union.
                        CarCommand.PARK -> checkFailResults.parkChecks
                        CarCommand.END_BOOKING -> checkFailResults.endTripChecks
                        else -> checkFailResults.endTripChecks.union(checkFailResults.parkChecks).toList()
                    }
                    // Report failed checks; otherwise run the command only once
                    when {
                        // Failures are reported once the command has run: the first emission
                        // replays the checks of an earlier command, which the member may have left.
                        didTask && failures.isNotEmpty() -> handler.onCheckResults(command == CarCommand.END_BOOKING, failures, isParked)
                        !didTask -> {
                            super.doTask()
                            didTask = true
                        }
                    }
                }, Consumer { error ->
                    error.log(this::class.simpleName ?: "Anonymous")
                })
        )
    }

    override fun success() {
        handler.onLockResult(ProgressMessage(ProgressResult.SUCCESS), command)
    }

    override fun failure() {
        // The command is left out here, unlike in success.
        handler.onLockResult(ProgressMessage(ProgressResult.FAILED))
    }

}
