/*
 * Schedules, lists and cancels a customer's rides and rentals by passing the profile's customer id
 * and service ids from serviceRegionModel to the scheduled-ride and scheduled-rental endpoints,
 * all as RxJava Single or Completable values. Every ride call first resolves the ride car services
 * through getCarServices, while the available pickup times are fetched once and cached for later
 * callers. List results are narrowed to entries whose customerId matches the current profile.
 * Create and cancel errors are logged, and doOnError passes them on to the subscriber.
 */
package com.dorbetix.model.business

import android.util.Log
import com.dorbetix.model.services.dorbetix.endpoints.ScheduleRideService
import com.dorbetix.model.services.dorbetix.endpoints.ScheduledRentalService
import com.dorbetix.model.services.dorbetix.endpoints.Service
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.parseUtc
import com.dorbetix.model.util.toUtcNoMillis
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Date
import java.util.NoSuchElementException

class SLScheduleModel(
        internal val profile: CustomerProfileService,
        internal val scheduleRideService: ScheduleRideService,
        internal val scheduledRentalService: ScheduledRentalService,
        private val serviceRegionModel: ServiceRegionModel
) : ScheduleModel{

    /**
     * This Single is not cached here, so each subscription asks serviceRegionModel for the ride
     * services again.
     */
    private fun getCarServices(): Single<String> =
            serviceRegionModel.getCarServices(ServiceType.Ride).map {
                // One service is sent by its id; several are joined with commas using each
                // element's id. An empty list gives an empty string.
                if (it.size == 1) it[0].id else it.joinToString(separator = ",") { it.id }
            }

    /**
     * Built when the model is constructed; cache() runs the chain on the first subscription and
     * replays its result, including an error, to every later subscriber.
     */
    private val availableTimes = getCarServices().flatMap { serviceId ->
        scheduleRideService.availableStartDates(mapOf("role" to "customer",
                        "service_id" to serviceId))
                .flatMapObservable {
                    // Emits each available start date on its own so that times can be requested
                    // per date.
                    Observable.fromIterable(it)
                }
                .concatMapSingle {
                    scheduleRideService.availableTimesOnDate(mapOf("role" to "customer",
                                    "service_id" to serviceId,
                                    "start_date" to it))
                            .map { it.map { Date().apply { time = it.parseUtc() } } }
                }
                .toList()
                .map {
                    // Per-date lists are merged and duplicate instants dropped, so [a, b] and [b,
                    // c] become {a, b, c}.
                    it.flatten()
                            .toSet()
                }
    }
    .cache()

    override fun createRide(routeDetails: RouteDetails, time: Date): Single<ScheduleRide> =
            if (routeDetails.src == null || routeDetails.dst == null)
                /**
                 * The route check comes before getCarServices, so a missing source or destination
                 * fails at once without any service request.
                 */
                Single.error(NoSuchElementException("Route Details not filled in"))
            else
                getCarServices().flatMap { it ->
                    scheduleRideService.createScheduledRide(mapOf(
                                    "customer_id" to profile.customerProfile.customerId,
                                    "vehicle_type_id" to "1",
                                    "service_id" to it,
                                    "start_location_lat" to routeDetails.src?.lat.toString(),
                                    "start_location_lng" to routeDetails.src?.lng.toString(),
                                    "start_location_display_name" to routeDetails.src.toString(),
                                    "scheduled_for_pickup_at" to time.toUtcNoMillis(),
                                    "end_location_lat" to routeDetails.dst?.lat.toString(),
                                    "end_location_lng" to routeDetails.dst?.lng.toString(),
                                    "end_location_display_name" to routeDetails.dst.toString(),
                                    "num_passengers" to 4.toString(),
                                    "start_date_time" to time.toUtcNoMillis()
                            )
                    )
                            .doOnError { Log.e(this::class.simpleName ?: "Anonymous",
                                    "Couldn't create ride") }
                }

    /**
     * Returns the shared cached Single, so repeated calls do not refetch the dates or times.
     */
    override fun getAvailableTimes(): Single<Set<Date>> = availableTimes

    override fun getScheduledRides(): Single<List<ScheduleRide>> =
            scheduleRideService.getScheduledRides().flatMapObservable {
                // A null results field is treated as an empty list, which yields an empty result.
                Observable.fromIterable(it.results ?: listOf())
            }
                    .filter {
                        // Only rides that belong to the current customer are kept; the filtering
                        // happens on the device after the full list arrives.
                        it.customerId == profile.customerProfile.customerId
                    }
                    .toList()

    /**
     * Uses the first service in the closest market whose scheduledRentalSupported flag is set.
     */
    override fun getScheduledRentals(): Single<List<ScheduledRental>> =
            serviceRegionModel.getClosestMarket().map<Service> { market ->
                market.services.find { it.scheduledRentalSupported }
            }.flatMap { service ->
                scheduledRentalService.getScheduledRentals(serviceId = service.serviceId).flatMapObservable {
                    Observable.fromIterable(it.results)
                }
                        .filter {
                            // Rentals are narrowed to the current customer in the same way as
                            // rides.
                            it.customerId ==
                                    profile.customerProfile.customerId
                        }
                        .toList()
            }

    /**
     * The cancellation time is read when the car services resolve, at subscription time and not
     * when cancelRide is called.
     */
    override fun cancelRide(id: String): Completable =
            getCarServices().flatMapCompletable {
                val map = mapOf(
                        "cancelled_at" to Date().toUtcNoMillis(),
                        "cancelled_by" to "customer",
                        "service" to it,
                        "cancellation_reason" to "driver_issue",
                        "cancellation_comment" to "Made other plans"
                )
                scheduleRideService.cancelScheduledRide(id, map)
                        .doOnError {
                            Log.e(this::class.simpleName ?: "Anonymous", "Couldn't cancel ride")
                        }
            }

    /**
     * Unlike ride cancellation, this needs no service lookup; only the rental id and the customer
     * role are sent.
     */
    override fun cancelRental(id: String): Completable =
            scheduledRentalService.cancelScheduledRental(role = "customer", id = id)
                    .doOnError {
                        Log.e(this::class.simpleName ?: "Anonymous",
                                "Couldn't cancel ride")
                    }
}
