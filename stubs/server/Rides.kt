/*
 * Local stand-in for the app's unreachable backend, ride hailing part: drivers near a point,
 * pickup ETAs and fares computed from the points given, trips that get the nearest free driver
 * and move through their states on a timer (new, matched, driver_arrived, picked_up, dropped_off,
 * or cancelled), each change published as a `trip` message on the member's channel; ratings,
 * favourite drivers, receipts, and scheduled rides, which are kept, cancellable and dispatched at
 * their pickup time.
 */
package com.dorbetix.stubs.server

import com.google.gson.JsonObject

import java.time.LocalDate
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class Driver(val id: Int, val name: String, val phone: String, val image: String, val serviceId: Int,
             var score: Double, var rides: Int, val vehicle: JsonObject, lat: Double, lng: Double) {
    var tripId: Int? = null
    private var from = lat to lng
    private var to = lat to lng
    private var leaves = 0L
    private var arrives = 0L

    /** Where the driver is at [now], on the straight way between the last two points. */
    fun position(now: Long): Pair<Double, Double> {
        if (now >= arrives || arrives <= leaves) return to
        val f = (now - leaves).toDouble() / (arrives - leaves)
        return from.first + (to.first - from.first) * maxOf(0.0, f) to from.second + (to.second - from.second) * maxOf(0.0, f)
    }

    fun bearing(): Double {
        val (lat1, lng1) = from
        val (lat2, lng2) = to
        if (from == to) return 0.0
        val dLng = Math.toRadians(lng2 - lng1)
        val y = sin(dLng) * cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) - sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLng)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    fun driveTo(lat: Double, lng: Double, now: Long, until: Long) {
        from = position(now)
        to = lat to lng
        leaves = now
        arrives = until
    }
}

class Trip(val id: Int, val customerId: String, val serviceId: Int, val start: Map<String, Any?>, val end: Map<String, Any?>?,
           val created: Long, val scheduledFor: Long?) {
    var status = "new"
    var driver: Driver? = null
    var accepted: Long? = null
    var arrived: Long? = null
    var pickedUp: Long? = null
    var droppedOff: Long? = null
    var cancelled: Long? = null
    var pickupEta: Long? = null
    var destinationEta: Long? = null
    var cancellationReason: String? = null
    var reasons: List<String>? = null
    var description: String? = null
    var payment: Map<String, Any?>? = null
    var rating: JsonObject? = null
    var matchTries = 0

    val active get() = status in setOf("new", "matched", "driver_arrived", "picked_up")
    fun point(location: Map<String, Any?>) = location["lat"] as Double to location["lng"] as Double
}

class Rides(private val s: State) {

    val drivers = s.seedArray("drivers").map { it.asJsonObject }.map {
        Driver(it["id"].asInt, it["name"].asString, it["phone"].asString, it["image"].asString, it["service"].asInt,
                it["score"].asDouble, it["rides"].asInt, it.getAsJsonObject("vehicle"), it["lat"].asDouble, it["lng"].asDouble)
    }
    val trips = linkedMapOf<Int, Trip>()
    val scheduled = linkedMapOf<String, MutableMap<String, Any?>>()
    private val step get() = s.setting("tripStepSeconds").asLong * 1000

    private fun location(lat: Double, lng: Double, name: String?): Map<String, Any?> {
        val place = s.google.nearest(lat, lng)
        val address = place?.address ?: "%.5f, %.5f".format(lat, lng)
        val short = listOfNotNull(name?.takeIf { it.isNotBlank() }, place?.street, place?.city).distinct().joinToString(", ")
        return mapOf("lat" to lat, "lng" to lng, "formatted_address" to address, "short_display_address" to short)
    }

    private fun driveSeconds(from: Pair<Double, Double>, to: Pair<Double, Double>) =
            distanceMeters(from.first, from.second, to.first, to.second) / speedFor("driving")

    /** The fare of a ride from [from] to [to]: base, distance and time, at least the minimum fare. */
    fun fare(from: Pair<Double, Double>, to: Pair<Double, Double>): Double {
        val miles = distanceMeters(from.first, from.second, to.first, to.second) / 1609.344
        val minutes = driveSeconds(from, to) / 60
        val fare = s.setting("rideBaseFare").asDouble + miles * s.setting("ridePerMile").asDouble +
                minutes * s.setting("ridePerMinute").asDouble
        return round2(maxOf(fare, s.setting("rideMinimumFare").asDouble))
    }

    private fun nearestFree(serviceId: Int?, lat: Double, lng: Double): Driver? = drivers
            .filter { it.tripId == null && (serviceId == null || it.serviceId == serviceId) }
            .minByOrNull { val (dLat, dLng) = it.position(s.now()); distanceMeters(lat, lng, dLat, dLng) }

    private fun tripJson(t: Trip): Map<String, Any?> {
        val now = s.now()
        val customer = s.customers[t.customerId]
        val driver = t.driver
        val position = driver?.position(now)
        fun time(ms: Long?) = ms?.let { utc(it) }
        return mapOf("id" to t.id, "status" to t.status, "state" to t.status, "customer_id" to t.customerId,
                "service_id" to t.serviceId.toString(), "start_location" to t.start, "end_location" to t.end,
                "driver_id" to driver?.id?.toString(), "vehicle_id" to driver?.vehicle?.get("id")?.asString,
                "driver" to driver?.let {
                    mapOf("id" to it.id, "full_name" to it.name, "phone_number" to it.phone, "profile_image_url" to s.url(it.image),
                            "profile_pic_absolute_url" to s.url(it.image), "bearing" to it.bearing(), "lat" to position!!.first,
                            "lng" to position.second)
                },
                "vehicle" to driver?.vehicle?.let {
                    mapOf("vehicle_make" to it["make"].asString, "license_plate_number" to it["plate"].asString,
                            "vehicle_pic_absolute_url" to s.url(it["image"].asString))
                },
                "created_at_date_time" to time(t.created), "trip_requested_time" to time(t.created),
                "accepted_at_date_time" to time(t.accepted), "arrived_at_date_time" to time(t.arrived),
                "picked_up_at_date_time" to time(t.pickedUp), "pickedup_at" to time(t.pickedUp),
                "dropped_off_at_date_time" to time(t.droppedOff), "dropped_off_at" to time(t.droppedOff),
                "cancelled_at_date_time" to time(t.cancelled), "no_show_at_date_time" to null,
                "no_show_time_limit" to s.setting("noShowMinutes").asInt * 60,
                "pickup_eta" to time(t.pickupEta), "destination_eta" to time(t.destinationEta),
                "scheduled_for_pickup_at_date_time" to time(t.scheduledFor), "cancellation_reason" to t.cancellationReason,
                "reasons" to t.reasons,
                "payment" to (t.payment ?: mapOf("fare" to 0.0, "total_to_charge" to 0.0, "card_type" to customer?.card()?.type,
                        "card_last_four_digits" to customer?.card()?.last4, "fare_to_display" to money(0.0),
                        "total_to_charge_display" to money(0.0), "payment_display" to emptyList<Any>(),
                        "card" to mapOf("card_type" to customer?.card()?.type, "last_four_digits" to customer?.card()?.last4))))
    }

    private fun moveOn(t: Trip, state: String) {
        t.status = state
        s.publish("CS${t.customerId}", "trip", mapOf("tripId" to t.id.toString(), "state" to state))
    }

    /** Requests a trip for [customer]; it then advances by itself, one step at a time. */
    private fun request(customer: Customer, serviceId: Int, start: Map<String, Any?>, end: Map<String, Any?>?, scheduledFor: Long?): Trip {
        val service = s.services[serviceId]
        if (service == null || service.type != "ridesharing" || !service.enabled) throw ApiError(400, "Service $serviceId does not offer rides.")
        if (!s.inService(serviceId, s.now())) throw ApiError(400, "Rides are not running at this hour.")
        if (customer.card()?.valid() != true) throw ApiError(402, "Add a valid payment card before requesting a ride.", "rental.error.invalidCreditCard")
        if (trips.values.any { it.customerId == customer.id && it.active }) throw ApiError(409, "You already have a ride on its way.")
        val (startLat, startLng) = start["lat"] as Double to start["lng"] as Double
        if (!s.serviceable(serviceId, startLat, startLng, "PICKUP")) throw ApiError(400, "Pickups are not offered here.")
        if (end != null && !s.serviceable(serviceId, end["lat"] as Double, end["lng"] as Double, "DROPOFF")) {
            throw ApiError(400, "Drop-offs are not offered there.")
        }
        val trip = Trip(s.nextId(), customer.id, serviceId, start, end, s.now(), scheduledFor)
        trips[trip.id] = trip
        moveOn(trip, "new")
        s.later(step) { match(trip) }
        return trip
    }

    private fun match(t: Trip) {
        if (t.status != "new") return
        val (lat, lng) = t.point(t.start)
        val driver = nearestFree(t.serviceId, lat, lng)
        if (driver == null) {
            if (++t.matchTries < MATCH_TRIES) return s.later(step) { match(t) }
            t.cancelled = s.now()
            t.cancellationReason = "no_drivers_available"
            return moveOn(t, "cancelled")
        }
        val now = s.now()
        driver.tripId = t.id
        t.driver = driver
        t.accepted = now
        t.pickupEta = now + step
        driver.driveTo(lat, lng, now, t.pickupEta!!)
        moveOn(t, "matched")
        s.later(step) { arrive(t) }
    }

    private fun arrive(t: Trip) {
        if (t.status != "matched") return
        t.arrived = s.now()
        moveOn(t, "driver_arrived")
        s.later(step) { pickUp(t) }
    }

    private fun pickUp(t: Trip) {
        if (t.status != "driver_arrived") return
        val now = s.now()
        t.pickedUp = now
        val end = t.end
        if (end != null) {
            t.destinationEta = now + step
            t.driver!!.driveTo(end["lat"] as Double, end["lng"] as Double, now, t.destinationEta!!)
        }
        moveOn(t, "picked_up")
        s.later(step) { dropOff(t) }
    }

    private fun dropOff(t: Trip) {
        if (t.status != "picked_up") return
        val now = s.now()
        val driver = t.driver!!
        val customer = s.customers.getValue(t.customerId)
        val fare = fare(t.point(t.start), t.end?.let { t.point(it) } ?: driver.position(now))
        t.droppedOff = now
        t.payment = payment(customer, fare, now)
        driver.tripId = null
        driver.rides++
        moveOn(t, "dropped_off")
    }

    /** The fare charged to [customer]'s card, less the credits that it takes. */
    private fun payment(customer: Customer, fare: Double, now: Long): Map<String, Any?> {
        val credits = customer.spendCredits(fare, now)
        val total = round2(fare - credits)
        val card = customer.card()
        return mapOf("card_last_four_digits" to card?.last4, "card_type" to card?.type, "fare" to fare,
                "fare_to_display" to money(fare), "total_to_charge" to total, "total_to_charge_display" to money(total),
                "card" to mapOf("card_type" to card?.type, "last_four_digits" to card?.last4),
                "payment_display" to listOfNotNull(mapOf("amount" to money(fare), "display" to "Ride fare"),
                        if (credits > 0) mapOf("amount" to money(credits), "display" to "Promo credits") else null))
    }

    /** A past ride from the seed: [r] names the driver, both places and how long ago it ended. */
    fun seedRide(customer: Customer, r: JsonObject) {
        val (from, to) = listOf("from", "to").map { name -> s.places.first { it.id == r[name].asString } }
        val droppedOff = s.now() - r["daysAgo"].asLong * State.DAY
        val pickedUp = droppedOff - (driveSeconds(from.lat to from.lng, to.lat to to.lng) * 1000).toLong()
        val trip = Trip(s.nextId(), customer.id, r["service"].asInt, location(from.lat, from.lng, from.name),
                location(to.lat, to.lng, to.name), pickedUp - 5 * 60_000, null)
        trip.status = "dropped_off"
        trip.driver = drivers.first { it.id == r["driver"].asInt }
        trip.accepted = trip.created + 30_000
        trip.arrived = pickedUp - 60_000
        trip.pickedUp = pickedUp
        trip.droppedOff = droppedOff
        trip.payment = payment(customer, fare(from.lat to from.lng, to.lat to to.lng), droppedOff)
        trips[trip.id] = trip
    }

    private fun tripOf(c: Call, customer: Customer): Trip {
        val trip = trips[c.need("tripId").toIntOrNull()] ?: throw ApiError(404, "No trip ${c["tripId"]}")
        if (trip.customerId != customer.id) throw ApiError(403, "Trip ${trip.id} belongs to another customer")
        return trip
    }

    private fun cancel(c: Call): Any? {
        val trip = tripOf(c, s.customerOf(c))
        if (trip.status == "cancelled") return null
        if (trip.status !in setOf("new", "matched", "driver_arrived")) throw ApiError(409, "A trip that is ${trip.status} can't be cancelled.")
        trip.cancelled = s.now()
        trip.cancellationReason = c["cancellation_reason"] ?: "customer"
        trip.description = c["cancellation_comment"]
        trip.driver?.let { it.tripId = null }
        moveOn(trip, "cancelled")
        return null
    }

    /** A ride rating (POST v1/ratings with a tripId): the driver's score takes it in. */
    fun rate(c: Call, customer: Customer): Any? {
        val trip = trips[c.need("tripId").toIntOrNull()]?.takeIf { it.customerId == customer.id }
                ?: throw ApiError(404, "No trip ${c["tripId"]}")
        if (trip.status != "dropped_off") throw ApiError(409, "Only a finished ride can be rated")
        if (trip.rating != null) throw ApiError(409, "This ride has already been rated")
        trip.rating = c.body.deepCopy()
        val driver = trip.driver!!
        c.body["driverScore"]?.takeUnless { it.isJsonNull }?.asDouble?.let { score ->
            if (score !in 1.0..5.0) throw ApiError(400, "driverScore must be 1 to 5")
            driver.score = round2((driver.score * driver.rides + score) / (driver.rides + 1))
        }
        return null
    }

    private fun query(c: Call, vararg names: String) = names.firstNotNullOfOrNull { c[it]?.takeIf { v -> v != "null" && v.isNotBlank() } }

    private fun nearby(c: Call): Any {
        val lat = query(c, "latitude", "lat")?.toDouble() ?: throw ApiError(400, "latitude is required")
        val lng = query(c, "longitude", "lng")?.toDouble() ?: throw ApiError(400, "longitude is required")
        val serviceId = query(c, "service", "service_id")?.toIntOrNull()
        val meters = (query(c, "distance")?.toDoubleOrNull() ?: 5.0) * 1609.344
        val now = s.now()
        return mapOf("results" to drivers.filter { serviceId == null || it.serviceId == serviceId }.mapNotNull { d ->
            val (dLat, dLng) = d.position(now)
            if (distanceMeters(lat, lng, dLat, dLng) > meters) null
            else mapOf("id" to d.id, "latitude" to dLat, "longitude" to dLng, "plate" to d.vehicle["plate"].asString,
                    "booked" to (d.tripId != null), "bearing" to d.bearing())
        })
    }

    private fun createTrip(c: Call): Any {
        val customer = s.customerOf(c)
        val start = location(c.need("startLocationLat").toDouble(), c.need("startLocationLng").toDouble(), c["startLocationDisplayName"])
        val end = query(c, "endLocationLat")?.let { lat ->
            location(lat.toDouble(), c.need("endLocationLng").toDouble(), c["endLocationDisplayName"])
        }
        return tripJson(request(customer, c.need("serviceId").toInt(), start, end, null))
    }

    // region scheduled rides

    /** The pickup slots of [serviceId] on [date] (service zone) from an hour ahead on. */
    private fun slots(serviceId: Int, date: LocalDate): List<Long> {
        val minutes = s.setting("scheduleSlotMinutes").asLong
        val earliest = s.now() + 3_600_000
        var time = date.atStartOfDay(State.ZONE)
        val result = mutableListOf<Long>()
        while (time.toLocalDate() == date) {
            val ms = time.toInstant().toEpochMilli()
            if (ms >= earliest && s.inService(serviceId, ms)) result += ms
            time = time.plusMinutes(minutes)
        }
        return result
    }

    private fun rideService(c: Call): Int = c.need("service_id").split(',').mapNotNull { it.trim().toIntOrNull() }
            .firstOrNull { s.services[it]?.type == "ridesharing" } ?: throw ApiError(400, "No ride service in ${c["service_id"]}")

    private fun createScheduled(c: Call): Any {
        val customer = s.own(c)
        if (c["customer_id"] != null && c["customer_id"] != customer.id) throw ApiError(403, "Not allowed for customer ${c["customer_id"]}")
        val serviceId = c.need("service_id").toInt()
        val pickup = parseTime(c.need("scheduled_for_pickup_at")) ?: throw ApiError(400, "scheduled_for_pickup_at is not a time")
        if (pickup < s.now() + 30 * 60_000) throw ApiError(400, "Rides can be scheduled from 30 minutes ahead.")
        if (!s.inService(serviceId, pickup)) throw ApiError(400, "Rides are not running at that time.")
        val start = location(c.need("start_location_lat").toDouble(), c.need("start_location_lng").toDouble(), c["start_location_display_name"])
        val end = location(c.need("end_location_lat").toDouble(), c.need("end_location_lng").toDouble(), c["end_location_display_name"])
        if (!s.serviceable(serviceId, start["lat"] as Double, start["lng"] as Double, "PICKUP")) throw ApiError(400, "Pickups are not offered here.")
        if (!s.serviceable(serviceId, end["lat"] as Double, end["lng"] as Double, "DROPOFF")) throw ApiError(400, "Drop-offs are not offered there.")
        val ride = mutableMapOf<String, Any?>("id" to s.nextId().toString(), "customer_id" to customer.id, "status" to "scheduled",
                "service_id" to serviceId.toString(), "created_at_date_time" to utc(s.now()), "scheduled_for_pickup_at_date_time" to utc(pickup),
                "start_location" to start, "end_location" to end, "fare_estimate" to fare(start["lat"] as Double to start["lng"] as Double,
                end["lat"] as Double to end["lng"] as Double), "num_passengers" to (c["num_passengers"]?.toIntOrNull() ?: 1))
        scheduled[ride["id"] as String] = ride
        s.later(pickup - s.now()) { dispatch(ride, customer, serviceId, start, end, pickup) }
        return ride
    }

    /** At its pickup time a scheduled ride becomes a trip, as if just requested. */
    private fun dispatch(ride: MutableMap<String, Any?>, customer: Customer, serviceId: Int, start: Map<String, Any?>,
                         end: Map<String, Any?>, pickup: Long) {
        if (ride["status"] != "scheduled") return
        try {
            val trip = request(customer, serviceId, start, end, pickup)
            ride["status"] = "dispatched"
            ride["ride_id"] = trip.id.toString()
        } catch (e: ApiError) {
            ride["status"] = "failed"
            s.send(customer.email, "email", "Your scheduled ride ${ride["id"]} could not be dispatched: ${e.message}")
        }
    }

    // endregion

    /** The driver, trip and scheduled ride routes. */
    fun routes(r: Router) {
        r.on("GET", "v0/drivers") { c -> nearby(c) }
        r.on("GET", "v0/drivers/eta") { c ->
            val lat = c.need("lat").toDouble()
            val lng = c.need("lng").toDouble()
            val serviceId = query(c, "service", "service_id")?.toIntOrNull()
            val driver = nearestFree(serviceId, lat, lng)
            mapOf("eta" to driver?.let { driveSeconds(it.position(s.now()), lat to lng).roundToInt().toDouble() })
        }
        r.on("GET", "v0/vehicles/{vehicleId}") { c ->
            val vehicle = drivers.map { it.vehicle }.find { it["id"].asString == c["vehicleId"] } ?: throw ApiError(404, "No vehicle ${c["vehicleId"]}")
            mapOf("id" to vehicle["id"].asString, "vehicle_make" to vehicle["make"].asString,
                    "license_plate_number" to vehicle["plate"].asString, "vehicle_image_url" to s.url(vehicle["image"].asString))
        }
        r.on("POST", "v0/drivers/{driverId}/actions/favorite") { c ->
            val customer = s.customerOf(c)
            val id = drivers.find { it.id.toString() == c["driverId"] }?.id ?: throw ApiError(404, "No driver ${c["driverId"]}")
            if (id !in customer.favoriteDrivers) customer.favoriteDrivers += id
            null
        }
        r.on("POST", "v0/drivers/{driverId}/actions/unfavorite") { c ->
            s.customerOf(c).favoriteDrivers.remove(c.need("driverId").toIntOrNull())
            null
        }
        r.on("GET", "v1/drivers/{driverId}/rating") { c ->
            val driver = drivers.find { it.id.toString() == c["driverId"] } ?: throw ApiError(404, "No driver ${c["driverId"]}")
            mapOf("driverId" to driver.id, "driverScore" to driver.score, "rideCount" to driver.rides)
        }
        r.on("GET", "v0/trips/fare_estimate") { c ->
            val start = parseLatLng("${query(c, "start_lat")},${query(c, "start_lng")}")
            val end = parseLatLng("${query(c, "end_lat")},${query(c, "end_lng")}")
            mapOf("fare_amount_display" to if (start != null && end != null) money(fare(start, end)) else null)
        }
        r.on("POST", "v1/trips") { c -> createTrip(c) }
        r.on("GET", "v0/trips") { c ->
            val customer = s.customerOf(c)
            trips.values.filter { it.customerId == customer.id }.sortedByDescending { it.id }.map { tripJson(it) }
        }
        r.on("GET", "v0/trips/{tripId}") { c -> tripJson(tripOf(c, s.customerOf(c))) }
        r.on("POST", "v0/trips/{tripId}/actions/cancel_trip") { c -> cancel(c) }
        r.on("POST", "v1/trips/{tripId}/cancelation") { c ->
            val trip = tripOf(c, s.customerOf(c))
            trip.reasons = c.body.getAsJsonArray("reasons")?.map { it.asString }.orEmpty()
            trip.description = c["description"] ?: trip.description
            null
        }
        r.on("GET", "v1/trips/cancelation-reasons") { s.seedArray("rideCancellationReasons") }
        r.on("POST", "v0/rides/{id}/resend_receipt") { c ->
            val customer = s.customerOf(c)
            val trip = trips[c.need("id").toIntOrNull()]?.takeIf { it.customerId == customer.id } ?: throw ApiError(404, "No ride ${c["id"]}")
            if (trip.status != "dropped_off") throw ApiError(409, "Ride ${trip.id} has not finished")
            s.send(customer.email, "email", "Receipt for ride ${trip.id}: ${trip.payment!!["total_to_charge_display"]}")
            null
        }

        r.on("GET", "v0/scheduled_rides/available_dates") { c ->
            val serviceId = rideService(c)
            val today = LocalDate.now(State.ZONE)
            (0..s.setting("scheduleDaysAhead").asLong).map { today.plusDays(it) }.filter { slots(serviceId, it).isNotEmpty() }.map { it.toString() }
        }
        r.on("GET", "v0/scheduled_rides/available_times") { c ->
            val date = runCatching { LocalDate.parse(c.need("start_date").take(10)) }.getOrNull() ?: throw ApiError(400, "start_date is not a date")
            slots(rideService(c), date).map { utc(it) }
        }
        r.on("POST", "v0/scheduled_rides") { c -> createScheduled(c) }
        r.on("GET", "v0/scheduled_rides") { c ->
            val customer = s.customerOf(c)
            mapOf("results" to scheduled.values.filter { it["customer_id"] == customer.id && it["status"] == "scheduled" })
        }
        r.on("POST", "v0/scheduled_rides/{id}/actions/cancel") { c ->
            val customer = s.customerOf(c)
            val ride = scheduled[c.need("id")]?.takeIf { it["customer_id"] == customer.id } ?: throw ApiError(404, "No scheduled ride ${c["id"]}")
            if (ride["status"] != "scheduled") throw ApiError(409, "This ride is ${ride["status"]}.")
            ride["status"] = "cancelled"
            ride["cancelled_at_date_time"] = utc(s.now())
            ride["cancellation_reason"] = c["cancellation_reason"]
            null
        }
    }

    private companion object {
        const val MATCH_TRIES = 3
    }
}
