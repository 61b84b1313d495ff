package com.dorbetix.model.business

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import com.dorbetix.model.database.daos.Address
import com.dorbetix.model.services.dorbetix.endpoints.Market
import com.dorbetix.model.services.dorbetix.endpoints.Restriction
import com.dorbetix.model.services.dorbetix.endpoints.Service
import com.dorbetix.model.services.dorbetix.endpoints.SharedService

import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Lookups return Single, which emits exactly one value or an error. The boundary lookups return
 * Maybe instead, which may also complete with no value at all.
 */
interface ServiceRegionModel {
    /**
     * Get the list of markets offered
     */
    fun getMarkets(): Single<List<Market>>

    /**
     * Get a List of *shared* services.
     */
    fun getServiceRegions(type: ServiceType): Single<List<SharedService>>

    /**
     * Get the market closest to a specified location.
     */
    fun getClosestMarket(latLng: LatLng): Single<Market>

    /**
     * Overload with no location argument. Which location it measures from is left to each
     * implementation.
     */
    fun getClosestMarket(): Single<Market>

    /**
     * Return a List of car services closest to a location.
     */
    fun getClosestCarServices(type: ServiceType, location: Location): Single<List<SharedService>>

    /**
     * Return a List of car services offered
     */
    fun getCarServices(type: ServiceType): Single<List<SharedService>>

    /**
     * Return the boundaries of the requested service type
     */
    fun getBoundaries(latLng: LatLng, type: ServiceType): Maybe<List<PolygonOptions>>

    /**
     * Returns the ride boundaries around the given location
     */
    fun getRideBoundaries(latLng: LatLng): Maybe<List<PolygonOptions>>

    /**
     * Return a list of polygons that represent the regions offered
     */
    fun getServiceRegion(type: ServiceType): Single<List<PolygonOptions>>

    /**
     * Return reserve service
     */
    val reserveService: Single<Service>

    /**
     * Returns true if the location is inside a service region and false otherwise
     */
    fun isInServiceRegion(latLng: LatLng, type: ServiceType, restriction: Restriction? = null): Single<Boolean>

    /**
     * Defaults declared in this interface hold for every implementation, since Kotlin forbids
     * overrides from restating them. Changing restriction's default here changes it for all
     * callers of either overload.
     */
    fun isInServiceRegion(address: Address, type: ServiceType, restriction: Restriction? = null): Single<Boolean>

    /**
     * Returns true if the given location is within the buffer of a service boundary
     */
    fun isInServiceRadius(latLng: LatLng, serviceType: ServiceType? = null, buffer: Int = 0): Single<Boolean>

    /* Cache Operations */

    /**
     * Clear all the cached service region polygons
     */
    fun clearBoundary()

    /**
     * Clear all the cached service regions
     */
    fun clearServiceRegions()

    /**
     * Returns true if the location is a valid ride location for the given market, service and region type
     */
    fun isValidRideLocation(latLng: LatLng, marketId: Int, serviceId: Int, regionType: String): Single<Boolean>

}
