package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.business.ScheduleRide
import com.dorbetix.model.business.ScheduleRideHistory

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface ScheduleRideService {

    /**
     * Dates (yyyy-MM-dd) on which a ride can be scheduled; the map holds role and service_id.
     */
    @GET("v0/scheduled_rides/available_dates")
    fun availableStartDates(@QueryMap query: Map<String, String>): Single<List<String>>

    /**
     * Pickup times (UTC) on start_date; the map holds role, service_id and start_date.
     */
    @GET("v0/scheduled_rides/available_times")
    fun availableTimesOnDate(@QueryMap query: Map<String, String>): Single<List<String>>

    @POST("v0/scheduled_rides")
    fun createScheduledRide(@Body body: Map<String, String>): Single<ScheduleRide>

    @GET("v0/scheduled_rides?role=customer")
    fun getScheduledRides(): Single<ScheduleRideHistory>

    @POST("v0/scheduled_rides/{id}/actions/cancel")
    fun cancelScheduledRide(
            @Path("id") id: String,
            @Body body: Map<String, String>
    ): Completable
}
