/*
 * Declares asynchronous operations to list and cancel scheduled rides and rentals, query the
 * available booking times, and create a ride for a route at a chosen time.
 */
package com.dorbetix.model.business

import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date

interface ScheduleModel {

    fun getScheduledRides(): Single<List<ScheduleRide>>

    fun cancelRide(id: String): Completable

    fun getScheduledRentals(): Single<List<ScheduledRental>>

    fun cancelRental(id: String): Completable

    fun getAvailableTimes(): Single<Set<Date>>

    fun createRide(routeDetails: RouteDetails, time: Date): Single<ScheduleRide>

}
