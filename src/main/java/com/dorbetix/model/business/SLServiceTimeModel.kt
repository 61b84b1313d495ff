/*
 * Fetches the weekly schedule for the Ride service over the network and keeps it in memory for
 * thirty minutes. The id of the first Ride car service from the region model selects the schedule
 * to request. Calls made within the window get the stored copy and send no request.
 */
package com.dorbetix.model.business

import android.util.Log
import com.dorbetix.model.services.dorbetix.endpoints.ServiceTimeService
import io.reactivex.Single

/**
 * 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes and fits in an Int.
 */
private const val REQUERY_TIME = 1000 * 60 * 30

/**
 * implement interface using network calls.
 */
class SLServiceTimeModel constructor(
        private val service: ServiceTimeService,
        private val regionModel: ServiceRegionModel
): ServiceTimeModel {

    private var lastQuery = 0L
    private var schedule : ServiceWeeklySchedule? = null

    /**
     * returns the Ride service schedule, reusing the last fetched one for [REQUERY_TIME] ms.
     */
    override fun getRideServiceSchedule(): Single<ServiceWeeklySchedule> = schedule?.let { schedule ->
        if (lastQuery > System.currentTimeMillis() - REQUERY_TIME) {
            // The copy is still fresh when it was fetched less than 30 minutes ago. For example, a
            // copy fetched at t=0 is reused at t=1,799,999 ms. Otherwise null falls through to the
            // elvis, which starts a new fetch.
            Single.just(schedule)
        } else null
    } ?: regionModel.getCarServices(ServiceType.Ride)
            .flatMap { service.getServiceTimes(serviceId = it.first().id.toInt()) }
            .map {
                // The time is stamped only after a successful fetch, so a failed request leaves
                // the old timestamp and schedule as they were.
                lastQuery = System.currentTimeMillis()
                schedule = ServiceWeeklySchedule(it).also {
                    schedule ->
                    Log.i(this::class.simpleName ?: "Anonymous", "fetched Ride schedule: $schedule")
                }
                schedule
            }
}
