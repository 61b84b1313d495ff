/*
 * Declares Retrofit GET calls for service regions, authorized services, location validation and
 * markets. Each call returns an RxJava Single that emits one parsed response or an error.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ServiceRegionService {

    /**
     * The expand parameter is sent as "shape" unless the caller passes another value.
     */
    @GET("v0/service-regions")
    fun getServiceRegions(
        @Query("service") serviceId: Int,
        @Query("expand") shape: String = "shape"
    ): Single<List<Region>>

    @GET("v0/services")
    fun getAuthorizedServices(
        @Query("role") role:String = "customer"
    ): Single<ServiceResponse>

    /**
     * The market and service ids go into the URL path, while the coordinates and region type are
     * sent as query parameters.
     */
    @GET("v1/markets/{marketId}/services/{serviceId}/location")
    fun getLocationValidation(
        @Path("marketId") marketId:Int,
        @Path("serviceId") serviceId:Int,
        @Query("latitude") latitude:Double,
        @Query("longitude") longitude:Double,
        @Query("regionType") regionType:String
    ): Single<LocationValidation>

    @GET("v1/markets")
    fun getMarkets(): Single<List<Market>>
}
