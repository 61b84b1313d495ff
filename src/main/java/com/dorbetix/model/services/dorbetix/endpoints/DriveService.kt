/*
 * Declares the Retrofit HTTP endpoints for vehicle search, vehicle types, filter groups, vehicle
 * details and ratings, each returning an RxJava Single or Completable, plus shared default
 * constants. The JvmName makes the top-level constants visible to Java as static members of
 * DriveServiceKt.
 */
@file:JvmName("DriveServiceKt")

package com.dorbetix.model.services.dorbetix.endpoints

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * API endpoints for Drive domain.
 */
interface DriveService {

    /**
     * Sends lat, lng and distance as query parameters; Kotlin callers that omit radius get
     * DEFAULT_RADIUS, 7500.
     */
    @GET("v1/vehicles/search")
    fun getCars(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("distance") radius: Long = DEFAULT_RADIUS
    ): Single<List<DriveCarResponse>>

    @GET("v1/vehicles/types/filter-groups")
    fun getFilterGroups(): Single<List<FilterGroup>>

    @GET("v1/vehicles/types")
    fun getCarTypes(): Single<List<CarType>>

    @GET("v1/vehicles/{carId}")
    fun getCarDetails(@Path("carId") carId: String): Single<DriveCarResponse>

    /**
     * Posts the JSON object as the request body and signals only completion or error.
     */
    @POST("v1/ratings")
    fun rateVehicle(@Body body: JsonObject): Completable
}

// Constants
const val DEFAULT_RADIUS = 7500L
const val DEFAULT_PAGE = 1
const val DEFAULT_SIZE = 100
const val DEFAULT_OPTIMIZED = true
