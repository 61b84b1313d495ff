/*
 * Retrofit declarations for scheduled rentals: one GET lists a role's rentals for a service id as
 * a ScheduledRentalHistory, and one POST cancels a rental by id and completes with no body.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.business.ScheduledRentalHistory

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ScheduledRentalService {

    /**
     * With role defaulted first, a call passing only serviceId must use a named argument.
     */
    @GET("v0/scheduled_rentals")
    fun getScheduledRentals(
            @Query("role") role: String = "customer",
            @Query("service_id") serviceId: Int
    ): Single<ScheduledRentalHistory>

    /**
     * Here role travels as a query parameter, not in a body.
     */
    @POST("v0/scheduled_rentals/{id}/actions/cancel")
    fun cancelScheduledRental(
            @Path("id") id: String,
            @Query("role") role: String = "customer"
    ): Completable
}
