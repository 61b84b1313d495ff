/*
 * Declares a Retrofit geocode/json call that sends a latlng query and emits one RawPlacesResponse.
 */
package com.dorbetix.model.services.google.endpoints

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface PlacesService {

    @GET("geocode/json")
    fun reverseGeocode(@Query("latlng") latLng: String): Single<RawPlacesResponse>
}
