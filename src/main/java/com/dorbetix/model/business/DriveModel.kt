package com.dorbetix.model.business

import com.google.android.gms.maps.model.LatLng
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.services.dorbetix.endpoints.CarType
import com.dorbetix.model.services.dorbetix.endpoints.FilterGroup
import com.dorbetix.model.services.dorbetix.endpoints.PaymentItems
import com.dorbetix.model.services.dorbetix.endpoints.PriceCap
import com.dorbetix.model.services.dorbetix.endpoints.PricingInfo
import com.dorbetix.model.util.Optional
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Car selection, cache observation, pricing and ETA for the drive flow.
 */
interface DriveModel {
    fun fetchCars(): Single<List<DriveCar>>

    /**
     * Holds the current selected car for when no car is rented.
     */
    fun setSelectedCar(car: DriveCar?)

    /**
     * Sends the destination to the currently selected car.
     */
    fun sendDestinationToCar(): Completable

    /**
     * Gets the car_types for all services for car name, make, model, etc.
     */
    fun getCarTypes(cache: Boolean = true): Single<List<CarType>>
    /**
     * Maybe can complete empty, so callers must handle the case where no car is found for the
     * given point.
     */
    fun getClosestCar(lat: Double, lng: Double): Maybe<DriveCar>

    /**
     * Holds the current selected car ID for when no car is rented.
     */
    fun selectedCar(): Observable<Optional<DriveCar>>

    /**
     * Restores the selected car when a session is restored.
     */
    fun restoreSelectedCar()

    /**
     * Returns an Observable that listens/updates when the [DriveCar] with the specified [carId] is
     * modified in the drive cache, pass in the [carId] of the selected car to observe the selected
     * car.
     *
     * The observable remains active until the caller is done listening.
     */
    fun observeCar(carId: Long): Observable<DriveCar>

    /**
     * Returns an Observable that listens/updates when the list of [DriveCar]s is modified in the drive cache, so that
     * the cache can be checked for selectedCar updates or map positions which update with every car update
     *
     * The observable remains active until the caller is done listening.
     */
    fun getCars(): Observable<List<DriveCar>>

    /**
     * Obtain a [DriveCar] by ID only if it exists in the cache.
     */
    fun getCarById(carId: Long): Single<DriveCar>
    var activeFilters: ActiveFilters
    fun getLastSelectedTime(): String

    /**
     * Ratings for service and car experience
     * pass in null values to send only one rating (or none)
     */
    fun rateVehicle(
        serviceId: String,
        rentalId: String,
        vehicleRating: Int?,
        serviceRating: Int?,
        comments: String
    ): Completable

    /**
     * Tell all connected parties that the selected car can't be driven until the given time.
     */
    fun makeCarUnavailable(carId: Long, until: Long)
    /**
     * A Single, so availability is answered once rather than observed as a stream.
     */
    fun isCarAvailable(carId: Long): Single<Boolean>
    val filterGroups: List<FilterGroup>

    /**
     * These return Maybe, so an empty completion means no data rather than an error.
     */
    fun getPricingInfo(car: DriveCar): Maybe<PricingInfo>
    val pricingInfoByType: Maybe<Map<String, List<PaymentItems>>>
    fun getPriceCaps(car: DriveCar): Maybe<List<PriceCap>>

    /**
     * An empty Optional stands for no current estimate, since RxJava 2 streams cannot emit null.
     */
    fun observeFareEstimate(): Observable<Optional<Int>>
    /**
     * fare is a Double but the result is Optional<Int>, so the estimate comes back as a whole
     * number or empty.
     */
    fun getFareEstimate(price: Double, srcLatLng: LatLng, dstLatLng: LatLng): Single<Optional<Int>>

    fun observeEtaInfo(): Observable<EtaInfo>
    fun updateMapCenter(center: LatLng)
}
