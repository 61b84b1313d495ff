/*
 * Posts a no-damage report in the background once the user confirms the car looks fine, then
 * notifies the event handler at once. The car comes from a SingleSubject fed from outside and is
 * zipped with the current customer profile, so nothing is sent until both succeed. Outcomes only
 * reach the log.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.util.Log

import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.DamageReportModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.DamageReport
import com.dorbetix.model.services.system.CustomerProfile
import com.dorbetix.model.services.system.RentalDatastore
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.SingleSubject

class LookForDamagePresenter(val car: SingleSubject<DriveCar>,
                             private val damageReportModel: DamageReportModel,
                             private val customerModel: CustomerModel,
                             private val rentalDatastore: RentalDatastore,
                             handler: LookForDamageEvents)
    : BasePresenter<LookForDamageEvents>(handler) {

    fun onLooksGood() {
        val carFromDatabase: Single<CarAndProfile> = Single.zip(car,
                customerModel.currentCustomerProfile(),
                BiFunction<DriveCar, CustomerProfile, CarAndProfile> {
                    car, profile ->
                    CarAndProfile(car = car, customerProfile = profile)
                }
        )

        carFromDatabase
                .flatMap {
                    // The eventId is read when the zip emits, not when onLooksGood is called. Each
                    // retry re-subscribes the zip, and the SingleSubject replays its stored car.
                    damageReportModel.createDamageReport(DamageReport(
                            rentalDatastore.eventId,
                            it.customerProfile.customerId,
                            it.car
                    ))
                }.retryWhen { completed ->
                    // up to 3 retries, 1 apart
                    completed.retryHandler(3, 1)
                }.subscribe({
                    Log.i(this::class.simpleName ?: "Anonymous", "no damage reported for rental ${rentalDatastore.eventId}")
                }, {
                    throwable ->
                    log(throwable, this::class.simpleName ?: "Anonymous", "Couldn't send no-damage report")
                })

        // This runs right after subscribing, without waiting for the report, so the flow moves on
        // even if sending fails.
        handler.onLooksGood()
    }

    /**
     * Private holder for the zipped pair.
     */
    private class CarAndProfile(val car: DriveCar, val customerProfile: CustomerProfile)
}
