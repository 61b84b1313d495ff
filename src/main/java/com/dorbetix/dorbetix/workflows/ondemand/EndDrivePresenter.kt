/*
 * Runs the end-of-drive step by following two streams from rentalModel: rental states and check
 * failures. An Ended or Cancelled rental, or the end of the rental stream, leads to tripEnded. A
 * Parked rental leads to parked only when command is PARK. Each outcome first pushes a SUCCESS or
 * FAILED ProgressMessage on state, then calls the handler three seconds later on the main thread.
 * Check failures are passed to the handler together with whether the command was END_BOOKING.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.Cancelled
import com.dorbetix.model.business.CarCommand
import com.dorbetix.model.business.Ended
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.Parked
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.ifNullOrDisposed
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.TimeUnit

/**
 * unlockModel is handed to the base class, which exposes it as rentalModel; both streams below
 * come from it.
 */
class EndDrivePresenter(car: SingleSubject<DriveCar>, unlockModel: RentalModel, android: AndroidModel,
                        val locationModel: LocationModel, handler: EndDriveEvents) : InProgressPresenter<EndDriveEvents>(car, unlockModel, android, handler) {

    /**
     * This subscription is not registered through addDisposable, so onDetach disposes it directly.
     */
    private var checkResultsDisposable: Disposable? = null
    private var rentalDisposable: Disposable? = null

    /**
     * Read when a Parked rental or a check result arrives; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var command: CarCommand
    var isParked: Boolean = false

    override fun onDetach() {
        checkResultsDisposable?.dispose()
        rentalDisposable?.dispose()
        // This field comes from InProgressPresenter and is released here along with this class's
        // own subscriptions.
        requestTimeoutDisposable?.dispose()
        super.onDetach()
    }

    override fun doTask() {
        rentalDisposable.ifNullOrDisposed {
            rentalDisposable = addDisposable(rentalModel.getRental()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        val rentalId = rentalModel.previousRentalId
                        if (rentalId.isNotEmpty()) {
                            tripEnded(rentalId)
                        } else {
                            tripEnded()
                        }
                    }
                    .subscribe(
                            { rental ->
                                when (rental) {
                                    is Ended -> { // Trip has ended
                                        // This Ended is the imported business type, not the Ended
                                        // class in this package, because explicit imports take
                                        // precedence in Kotlin.
                                        tripEnded(rental.rentalId)
                                    }
                                    is Cancelled -> { // Reservation was cancelled
                                        tripEnded()
                                    }
                                    is Parked -> { // Car parked
                                        // Only relevant when the requested operation was park
                                        if (command == CarCommand.PARK) {
                                            // For any other command, a Parked update is ignored
                                            // and the stream keeps listening.
                                            parked()
                                        }
                                    }
                                    // No default
                                    else -> {}
                                }
                            },
                            { e ->
                                e.log(this::class.simpleName ?: "Anonymous", "doTask")
                                // Uses the localized message, or toString when that message is
                                // null.
                                failure(e.localizedMessage ?: e.toString())
                            }
                    ))
            // Started within the same rentalDisposable guard, so check results are watched
            // alongside the rental stream.
            observeCheckFailResults()
        }
    }

    private fun success(message: String, callback: () -> Unit) {
        // The delay timer is a separate subscription, so disposing rentalDisposable in tripEnded
        // or parked does not cancel the pending callback.
        state.onNext(ProgressMessage(ProgressResult.SUCCESS, message))
        addDisposable(Observable.timer(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    callback()
                })
    }

    private fun failure(error: String) {
        // A stream error shows the message at once, and onErrorEndingDrive follows three seconds
        // later.
        state.onNext(ProgressMessage(ProgressResult.FAILED, error))
        addDisposable(Observable.timer(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    handler.onErrorEndingDrive()
                })
    }

    private fun tripEnded(id: String? = null) {
        success(androidModel.getString(R.string.reservation_drive_ended)) {
            // A null or empty id, as from a Cancelled rental or an empty previousRentalId, means
            // cancel; otherwise route details are cleared before onEnded.
            if (id.isNullOrEmpty()) {
                handler.onCancel()
            } else {
                locationModel.setRouteDetails(null)
                handler.onEnded(id)
            }
        }
        // We can dispose of the connection now that the trip has ended
        rentalDisposable?.dispose()
    }

    private fun parked() {
        success(androidModel.getString(R.string.reservation_parked)) {
            handler.onParked()
        }
        // We can dispose of the connection now that it has parked
        rentalDisposable?.dispose()
    }

    private fun observeCheckFailResults() {
        checkResultsDisposable.ifNullOrDisposed {
            // Empty results are ignored and the subscription stays open. The first result with any
            // end-trip or park check is reported, then this subscription is disposed, so later
            // results are dropped.
            checkResultsDisposable = rentalModel.checkFailResults()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { checkFailResults ->
                            if (checkFailResults.endTripChecks.isNotEmpty() ||
                                    checkFailResults.parkChecks.isNotEmpty()) {

                                // Tells the handler whether the checks came from ending the
                                // booking; any other command, such as PARK, gives false.
                                val endingTrip = command == CarCommand.END_BOOKING
                                // union builds an ordered set, so a check found in both lists is
                                // reported once; for example, end-trip [A, B] and park [B, C] give
                                // [A, B, C].
                                val results = checkFailResults.endTripChecks.union(checkFailResults.parkChecks).toList()

                                handler.onCheckResults(endingTrip, results)

                                checkResultsDisposable?.dispose()
                            }
                        },
                        { e -> e.log(this::class.simpleName ?: "Anonymous", "checkFailResults") }
                )
        }
    }
}
