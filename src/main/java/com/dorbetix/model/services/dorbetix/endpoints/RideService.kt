/*
 * Declares the ride endpoints for Retrofit, which builds the implementation. Each method maps to
 * one HTTP call, made when its Single or Completable is subscribed. Calls that return a body give
 * a Single of the parsed type. Actions whose reply body is not used return Completable, which
 * completes on success.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import kotlin.jvm.JvmSuppressWildcards
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * API endpoints for Ride domain.
 */
interface RideService {

    /**
     * Each map entry becomes one query parameter, so the caller chooses which filters to send.
     */
    @GET("v0/drivers")
    fun getDrivers(@QueryMap query: Map<String, String>): Single<NearbyDrivers>

    /**
     * Pickup ETA in seconds for the location and service in the query.
     */
    @GET("v0/drivers/eta")
    fun getEta(@QueryMap query: Map<String, String>): Single<Eta>

    @GET("v0/vehicles/{vehicleId}")
    fun getDriverCar(@Path("vehicleId") vehicleId: String): Single<DriverCar>

    @POST("v0/drivers/{driverId}/actions/favorite")
    fun favoriteDriver(@Path("driverId") driverId: String): Completable

    @POST("v0/drivers/{driverId}/actions/unfavorite")
    fun unfavoriteDriver(@Path("driverId") driverId: String): Completable

    @GET("v1/drivers/{driverId}/rating")
    fun getDriverRating(@Path("driverId") driverId: Int): Single<DriverRating>

    @GET("v0/trips/fare_estimate")
    fun getFareEstimate(@QueryMap query: Map<String, String>): Single<FareEstimate>

    @POST("v1/trips")
    fun createTrip(@Body body: JsonObject): Single<TripResponse>

    /**
     * The customer's trips, newest first.
     */
    @GET("v0/trips?role=customer&ordering=-id")
    fun getTripHistory(): Single<List<ActiveTrip>>

    /**
     * Retrofit appends service_id to the query already fixed in the path, giving for example
     * ?expand=driver,payment&service_id=3.
     */
    @GET("v0/trips/{tripId}?expand=driver,payment")
    fun getTrip(
        @Path("tripId") tripId: String,
        @Query("service_id") serviceId: String
    ): Single<TripResponse>

    @POST("v0/trips/{tripId}/actions/cancel_trip")
    fun cancelTrip(
        @Path("tripId") tripId: String,
        @Body body: Map<String, String>
    ): Completable

    @POST("v1/ratings")
    fun rateTrip(@Body body: JsonObject): Completable

    /**
     * Keeps the Java parameter type as Map<String, Object>; without it Kotlin emits a wildcard
     * value type, because Any is not final.
     */
    @JvmSuppressWildcards
    @POST("v1/trips/{tripId}/cancelation")
    fun postRideCancellationReason(
        @Path("tripId") tripId: String,
        @Body body: Map<String, Any>
    ): Completable

    @GET("v1/trips/cancelation-reasons")
    fun getCancellationReasonsList(): Single<List<CancellationReason>>
}
