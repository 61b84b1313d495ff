/*
 * Declares the ride operations callers depend on: creating and cancelling trips, fare and ETA
 * estimates, driver rating and favoriting, nearby cars, receipts and cancellation reasons. Results
 * are RxJava types: Single and Maybe for lookups, Completable for actions, and Observable for
 * ongoing streams. Fare and ETA each come as a fetch and an observe method, and the fetch takes a
 * broadcast flag.
 */
package com.dorbetix.model.business

import android.location.Location

import com.dorbetix.model.database.daos.RideReceipt
import com.dorbetix.model.services.dorbetix.endpoints.CancellationReason
import com.dorbetix.model.services.dorbetix.endpoints.DriverCar
import com.dorbetix.model.services.dorbetix.endpoints.RideCar
import com.dorbetix.model.util.Optional

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

interface RideModel {
    var routeDetails: RouteDetails
    fun getTrip(fetchHistory: Boolean = true): Observable<Trip>
    fun postCancellationReason(reason: List<String>, description: String)
    fun createTrip(): Completable
    fun cancelTrip(): Completable
    fun clearState()
    /**
     * Optional lets an estimate be absent without an error.
     */
    fun getFareEstimate(routeDetails: RouteDetails, broadcast: Boolean = true): Single<Optional<Int>>
    fun observeFareEstimate(): Observable<Optional<Int>>
    fun getEta(location: Location? = null, broadcast: Boolean = true): Single<Optional<Int>>
    fun observeEta(): Observable<Optional<Int>>
    fun observeEtaInfo(): Observable<EtaInfo>
    fun logRideRequest(): Completable
    fun inTrip(): Boolean
    fun observeRouteDetails(): Observable<RouteDetails>
    fun rateDriver(trip: Trip.Finished,
                          driverRating: Int?,
                          serviceRating: Int?,
                          comments: String): Completable

    fun favoriteDriver(trip: Trip.Finished, favorite: Boolean?): Completable
    fun panelState(): SLRideModel.PanelState
    fun setPanelState(panelState: SLRideModel.PanelState)

    /**
     * Maybe allows completing with no car rather than failing.
     */
    fun getDriverCar(carId: String?): Maybe<DriverCar>
    val driverRating: Single<Double>
    fun getClosestRide(lat: Double, lng: Double): Maybe<RideCar>
    fun getRideSummary(id: String): Single<RideReceipt>

    fun getRideServiceIds(): Single<List<String>>

    fun getCancellationReasonList(): Single<List<CancellationReason>>
    val drivers: Observable<List<RideCar>>
}
