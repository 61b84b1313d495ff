/*
 * Declares the rental operations: reading the rental as a stream or a single value, creating,
 * controlling and cancelling it, sending PINs, and handling check results. Rental is the sealed
 * state type that getRental emits over time.
 */
package com.dorbetix.model.business

import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.channels.CheckFailResults
import com.dorbetix.model.services.dorbetix.channels.CheckResult
import com.dorbetix.model.services.dorbetix.endpoints.CancellationReason
import com.dorbetix.model.services.dorbetix.endpoints.PinResponse
import com.dorbetix.model.services.dorbetix.endpoints.RentalByIdResponse

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface RentalModel {
    fun getRental(): Observable<Rental>

    fun getLatestRental(): Single<Rental>

    fun getRentalById(rentalId: String): Single<RentalByIdResponse>

    fun isRentalActive(): Boolean

    /**
     * Non-null property, so implementations must return a string even when no earlier rental
     * exists.
     */
    val previousRentalId: String

    fun getCancellationReasonList(): Single<List<CancellationReason>>

    fun fetchRentedCar(): Single<DriveCar>

    fun createRental(car: DriveCar): Completable

    fun remoteControlAction(action: CarCommand): Completable

    fun sendSignal(signalType: SignalType): Completable

    fun cancelRental(): Completable

    /**
     * Separate from cancelRental, so callers choose whether the car is locked as part of
     * cancelling.
     */
    fun lockAndCancelRental(): Completable

    /**
     * Returns nothing, unlike the other cancel calls, so callers cannot observe whether posting
     * succeeds.
     */
    fun postCancellationReason(reason: List<String>, description: String)

    fun sendPin(pin: String): Single<PinResponse>

    fun checkFailResults(): Observable<CheckFailResults>

    /**
     * Takes the full list of check results to accept in one call.
     */
    fun acceptCheckResults(checkResults: List<CheckResult>): Completable

    fun retryCheckResults(): Completable

    fun clearState()
}
