/*
 * Files a damage report for the current car and, when isCancelled is set, then cancels the rental.
 * The view fills the public fields first, and doTask reads them once. It builds the report from
 * the car's id, VIN, plate and position and creates it. It then uploads any photos against the
 * returned report id, optionally cancels the rental, and reports the outcome on the main thread.
 * Success goes to the handler, and failure is pushed as a FAILED message on the inherited state
 * stream.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.util.Log

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.DamageReportModel
import com.dorbetix.model.business.RentalModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.DamageReport
import com.dorbetix.model.services.system.RentalDatastore

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

class SendReportPresenter(
    car: SingleSubject<DriveCar>,
    rentalModel: RentalModel,
    model: AndroidModel,
    private val rentalDatastore: RentalDatastore,
    private val damageReportModel: DamageReportModel,
    val customerModel: CustomerModel,
    handler: SendReportEvents
) : InProgressPresenter<SendReportEvents>(car, rentalModel, model, handler) {

    /**
     * Report inputs are set before doTask runs and are read only at that moment, so later edits do
     * not change a report already in flight.
     */
    var damageTypes = emptyList<String>()
    var damageLocations = emptyList<String>()
    var moreDetails = ""
    var imagePaths = emptyList<String>()
    var isCancelled = false

    override fun doTask() {
        // If the car subject has not emitted yet, the method returns without sending anything or
        // updating state.
        val car = car.value ?: return
        val shouldCancel = isCancelled
        // A missing cached profile sends an empty customer id instead of failing. A report that
        // cancels the trip is marked as not drivable.
        val damageReport = DamageReport(
            rentalDatastore.eventId,
            customerModel.getCachedCustomerProfile()?.customerId ?: "",
            damaged = true,
            lat = car.latitude,
            lng = car.longitude,
            vehicleId = car.id.toString(),
            vin = car.vin,
            licensePlate = car.plate,
            damagedInMyTrip = false,
            myTripCanceledDueToDamage = isCancelled,
            damageTypes = damageTypes,
            damageLocations = damageLocations.toList(),
            memberProvidedDetails = moreDetails,
            drivable = isCancelled.not()
        )

        val damageParts = damageReportModel.createDamageReport(damageReport)
            .flatMapCompletable { response ->
                if (imagePaths.isEmpty())
                    Completable.complete()
                else damageReportModel.uploadImages(
                    response.id,
                    imagePaths
                )
            }

        // The rental is cancelled only after the report and images succeed. Any failure stops the
        // chain and is shown as the screen's failure.
        damageParts
            .andThen(if (shouldCancel) rentalModel.cancelRental() else Completable.complete())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // When cancelling, handler.onCancel fires only after a fixed four-second
                    // timer. Otherwise onReportSent fires at once.
                    if (shouldCancel) {
                        waitForCancellation()
                    } else {
                        handler.onReportSent()
                    }
                },
                { e ->
                    Log.e(this::class.simpleName ?: "Anonymous", "Failed to create damages report: ${e.message}")
                    state.onNext(ProgressMessage(ProgressResult.FAILED, e.localizedMessage ?: e.toString()))
                }
            )
    }

    private fun waitForCancellation() {
        Observable.timer(4, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handler.onCancel() }
    }
}
