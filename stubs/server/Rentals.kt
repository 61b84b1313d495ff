/*
 * Local stand-in for the app's unreachable backend, car sharing part: the cars (search, types,
 * pricing), holding a car and the rental's course as the app's commands arrive (RESERVED, then
 * BOOKED_DRIVE / BOOKED_PARKED, then ENDED, or CANCELLED), with the channel messages that each
 * change publishes; damage reports with their image upload URL, ratings, receipts, and the
 * scheduled rentals made through the reservation web page.
 */
package com.dorbetix.stubs.server

import com.google.gson.JsonObject

import java.net.URLDecoder
import java.util.UUID
import kotlin.math.ceil

class Car(val id: Long, val type: JsonObject, val make: String, val plate: String, val vin: String, val color: String,
          val fuel: Double, val battery: Double?, val rangeMeters: Double, var lat: Double, var lng: Double, val serviceId: Int) {
    val typeId: String get() = type["id"].asString
    var rentalId: String? = null
    var doorsLocked = true
    var signals = 0
}

class Rental(val id: String, val customerId: String, val car: Car, val serviceId: Int, val created: Long,
             val validUntil: Long, val start: Map<String, Any?>) {
    val channel = "RE$id"
    val eventId = "$channel@local"
    var status = "RESERVED"
    var booked: Long? = null
    var ended: Long? = null
    var cancelled: Long? = null
    var cancellationReason: String? = null
    var cancellationReasons: List<String>? = null
    var cancellationDescription: String? = null
    var driveMillis = 0L
    var parkMillis = 0L
    var segmentStart = 0L
    var pinRequested = false
    var pinTries = 0
    var pinBlockedUntil = 0L
    val acceptedChecks = mutableSetOf<String>()
    var lastCommand: String? = null
    var end: Map<String, Any?>? = null
    var destination: Map<String, String?>? = null
    var payment: Map<String, Any?>? = null
    var rating: JsonObject? = null
    var scheduledRequestId: Int? = null

    val active get() = status == "RESERVED" || status.startsWith("BOOKED")
}

class Rentals(private val s: State) {

    private val carTypes = s.seedArray("carTypes").map { it.asJsonObject }
    val cars: List<Car> = s.seedArray("cars").map { it.asJsonObject }.map { c ->
        val place = s.places.first { it.id == c["place"].asString }
        Car(c["id"].asLong, carTypes.first { it["id"].asString == c["type"].asString }, c["make"].asString,
                c["plate"].asString, c["vin"].asString, c["color"].asString, c["fuel"].asDouble, c["battery"]?.asDouble,
                c["rangeMeters"].asDouble, place.lat, place.lng, c["service"].asInt)
    }
    val rentals = linkedMapOf<String, Rental>()
    val damages = linkedMapOf<String, JsonObject>()
    private val uploads = mutableMapOf<String, ByteArray>()
    val scheduled = linkedMapOf<String, MutableMap<String, Any?>>()

    fun paidDrives(customerId: String) = rentals.values.count { it.customerId == customerId && it.status == "ENDED" }

    private fun car(id: String?): Car = cars.find { it.id.toString() == id } ?: throw ApiError(404, "No vehicle $id")

    private fun location(lat: Double, lng: Double): Map<String, Any?> {
        val place = s.google.nearest(lat, lng)
        return mapOf("lat" to lat, "lng" to lng, "formatted_address" to place?.address,
                "short_display_address" to place?.let { "${it.street}, ${it.city}" })
    }

    private fun carJson(car: Car): Map<String, Any?> {
        val place = s.google.nearest(car.lat, car.lng)
        return mapOf("id" to car.id, "location" to mapOf("lat" to car.lat, "lng" to car.lng),
                "shortDisplayAddress" to place?.let { "${it.street}, ${it.city}" }, "licensePlate" to car.plate,
                "vehicleTypeId" to car.typeId.toInt(), "fleet_id" to "fleet-${car.serviceId}", "fuelPercentage" to car.fuel,
                "batteryLevel" to car.battery, "fuel_type" to car.type.text("motorType"), "remainingRangeInMeters" to car.rangeMeters,
                "available" to (car.rentalId == null), "vehicle_type" to car.type.text("name"), "make" to car.make,
                "imageUrl" to s.url(car.type["vehicleImageURL"].asString), "capacity" to car.type["maxPassengers"].asInt,
                "serviceIds" to listOf(car.serviceId), "vin" to car.vin, "color" to car.color,
                "doorStatus" to if (car.doorsLocked) "LOCKED" else "UNLOCKED")
    }

    private fun paymentItems(type: JsonObject, serviceId: Int) = mapOf("currency" to "USD",
            "payment_items" to listOf(
                    mapOf("amount" to type["drivePerMinute"].asDouble, "unit" to "min", "type" to "drive"),
                    mapOf("amount" to type["parkPerMinute"].asDouble, "unit" to "min", "type" to "park")),
            "pricing_id" to "P$serviceId-${type["id"].asString}", "serviceId" to serviceId)

    private fun pricingInfo(c: Call): Any {
        val serviceId = c.need("service_id").toInt()
        val vehicles = c["vehicle_id"]?.let { id ->
            val car = car(id)
            if (car.serviceId != serviceId) throw ApiError(404, "Vehicle $id is not in service $serviceId")
            mapOf(id to paymentItems(car.type, serviceId))
        } ?: emptyMap()
        val types = c["vehicle_type"].orEmpty().split(',').filter { it.isNotBlank() }.mapNotNull { id ->
            carTypes.find { it["id"].asString == id.trim() }?.let { id.trim() to paymentItems(it, serviceId) }
        }.toMap()
        return mapOf("pricing" to mapOf("vehicle_types" to types, "vehicles" to vehicles), "pricing_id" to serviceId, "serviceId" to serviceId)
    }

    private fun rentalOf(c: Call, customer: Customer): Rental {
        val rental = rentals[c.need("rentalId")] ?: throw ApiError(404, "No rental ${c["rentalId"]}")
        if (rental.customerId != customer.id) throw ApiError(403, "Rental ${rental.id} belongs to another customer")
        return rental
    }

    /** The rental in the app's v0 form (snake case), also the drive receipt and history entry. */
    private fun rentalJson(r: Rental): Map<String, Any?> {
        val payment = r.payment
        return mapOf("id" to r.id, "start_date_time" to utc(r.created), "event_id" to r.eventId,
                "valid_until_date_time" to utc(r.validUntil), "status" to r.status, "vehicle_id" to r.car.id.toString(),
                "service_id" to r.serviceId.toString(), "customer_id" to r.customerId, "booked_date_time" to r.booked?.let { utc(it) },
                "end_date_time" to r.ended?.let { utc(it) }, "cancellation_reason" to r.cancellationReason,
                "scheduled_request_id" to r.scheduledRequestId, "was_scheduled" to (r.scheduledRequestId != null),
                "start_location" to r.start, "end_location" to r.end, "vehicle" to carJson(r.car),
                "payment_display" to payment?.get("payment_display"), "payments" to listOfNotNull(payment),
                "total_to_charge_display" to money((payment?.get("total_to_charge") as? Map<*, *>)?.get("amount") as? Double ?: 0.0))
    }

    private fun create(c: Call): Any {
        val customer = s.customerOf(c)
        s.canReserve(customer)?.let { (key, text) -> throw ApiError(403, text, key) }
        if (rentals.values.any { it.customerId == customer.id && it.active }) {
            throw ApiError(409, "You already have a car on hold.", "rental.error.duplicateReservation")
        }
        val car = car(c.need("vehicleId"))
        if (car.rentalId != null) throw ApiError(409, "This car has just been taken.", "rental.error.alreadyReserved")
        val serviceId = c["serviceId"]?.toIntOrNull() ?: car.serviceId
        if (serviceId != car.serviceId || s.services[serviceId]?.enabled != true) {
            throw ApiError(403, "This car can't be held in service $serviceId.", "rental.error.blockedReservation")
        }
        val rental = hold(customer, car, null)
        return mapOf("id" to rental.id, "startDateTime" to utc(rental.created), "eventId" to rental.eventId,
                "validUntilDateTime" to utc(rental.validUntil), "status" to rental.status, "vehicleId" to car.id.toString(),
                "bookedDateTime" to null, "serviceId" to serviceId.toString(), "wasScheduled" to false,
                "customer" to s.customerJson(customer))
    }

    private fun hold(customer: Customer, car: Car, scheduledId: Int?, minutes: Long = s.setting("reservationMinutes").asLong): Rental {
        val now = s.now()
        val rental = Rental(s.nextId().toString(), customer.id, car, car.serviceId, now, now + minutes * 60_000, location(car.lat, car.lng))
        rental.scheduledRequestId = scheduledId
        rentals[rental.id] = rental
        car.rentalId = rental.id
        s.publish("CS${customer.id}", "reservationCreated", mapOf("reservationEventId" to rental.eventId, "rentalId" to rental.id))
        s.publish(rental.channel, "reservationEvent", mapOf("rentalId" to rental.id, "type" to "RESERVATION_ACK"))
        vehicleStatus(car, "RESERVED")
        s.later(rental.validUntil - now) {
            if (rental.status == "RESERVED") cancel(rental, "reservationTimeout")
        }
        return rental
    }

    private fun vehicleStatus(car: Car, status: String) {
        s.publish("SI${car.serviceId}", "vehicleStatus", mapOf("vehicleId" to car.id.toString(), "status" to status,
                "engineStatus" to "ENGINE_STOPPED", "doorStatus" to if (car.doorsLocked) "LOCKED" else "UNLOCKED"))
    }

    private fun cancel(rental: Rental, reason: String) {
        rental.status = "CANCELLED"
        rental.cancelled = s.now()
        rental.cancellationReason = reason
        rental.car.rentalId = null
        // The channel tells of it once the request has been answered.
        s.later(s.setting("commandDelayMillis").asLong) {
            s.publish(rental.channel, "reservationCancelation", mapOf("rentalId" to rental.id, "status" to "CANCELED"))
            vehicleStatus(rental.car, "FREE")
        }
    }

    /** Closes the running drive or park segment into its total. */
    private fun closeSegment(rental: Rental, now: Long) {
        when (rental.status) {
            "BOOKED_DRIVE" -> rental.driveMillis += now - rental.segmentStart
            "BOOKED_PARKED" -> rental.parkMillis += now - rental.segmentStart
        }
        rental.segmentStart = now
    }

    /** The remote-control command: the car answers on the rental channel a moment later. */
    private fun command(c: Call): Any? {
        val customer = s.customerOf(c)
        val rental = rentalOf(c, customer)
        if (c["reservationEventId"] != rental.eventId) throw ApiError(400, "reservationEventId does not match the rental")
        val command = c.need("command").uppercase()
        if (command !in setOf("UNLOCK", "LOCK", "PARK", "END_BOOKING")) throw ApiError(400, "Unknown command $command")
        // A just cancelled hold may still lock the car it left, as long as no one else holds it.
        val lockingLeftCar = command == "LOCK" && rental.status == "CANCELLED" && rental.car.rentalId == null
        if (!rental.active && !lockingLeftCar) throw ApiError(409, "Rental ${rental.id} is ${rental.status}")
        val device = c.device
        if (device != null && rental.status == "BOOKED_DRIVE") {
            rental.car.lat = device.first
            rental.car.lng = device.second
        }
        rental.lastCommand = command
        s.later(s.setting("commandDelayMillis").asLong) { if (rental.active || lockingLeftCar) carAnswers(rental, command) }
        return null
    }

    private fun result(rental: Rental, command: String, result: String) {
        s.publish(rental.channel, "remoteControlResultEvent", mapOf("rentalId" to rental.id, "command" to command,
                "result" to result, "doorStatus" to if (rental.car.doorsLocked) "LOCKED" else "UNLOCKED"))
    }

    private fun carAnswers(rental: Rental, command: String) {
        val car = rental.car
        val now = s.now()
        when (command) {
            "UNLOCK" -> {
                car.doorsLocked = false
                if (rental.status == "BOOKED_PARKED") {
                    closeSegment(rental, now)
                    rental.status = "BOOKED_DRIVE"
                    vehicleStatus(car, "BOOKED")
                }
                result(rental, "UNLOCK", "SUCCESS")
                // The member gets in and presses start: the car then asks for the PIN.
                s.later(s.setting("pinRequestMillis").asLong) {
                    if (rental.status == "RESERVED" && !rental.pinRequested) {
                        rental.pinRequested = true
                        s.publish(rental.channel, "vehiclePinEvent", mapOf("rentalId" to rental.id, "pinEvent" to "PIN_REQUEST"))
                    }
                }
            }
            "LOCK" -> {
                car.doorsLocked = true
                result(rental, "LOCK", "SUCCESS")
            }
            "PARK" -> {
                if (rental.status != "BOOKED_DRIVE") return result(rental, "LOCK_PARK", "REJECTED")
                closeSegment(rental, now)
                car.doorsLocked = true
                rental.status = "BOOKED_PARKED"
                result(rental, "LOCK_PARK", "SUCCESS")
                vehicleStatus(car, "BOOKED_PARKED")
            }
            "END_BOOKING" -> {
                if (!rental.status.startsWith("BOOKED")) return result(rental, "LOCK_END_TRIP", "REJECTED")
                val failed = endChecks(rental)
                if (failed.isNotEmpty()) {
                    s.publish(rental.channel, "failedCheckResultEvent", mapOf("rentalId" to rental.id,
                            "failedEndTripChecks" to failed, "failedParkChecks" to emptyList<String>()))
                    return result(rental, "LOCK_END_TRIP", "REJECTED")
                }
                car.doorsLocked = true
                result(rental, "LOCK_END_TRIP", "SUCCESS")
                // The car has locked; the backend closes the rental a moment after.
                s.later(s.setting("commandDelayMillis").asLong) { end(rental, now) }
            }
        }
    }

    private fun end(rental: Rental, now: Long) {
        closeSegment(rental, now)
        rental.status = "ENDED"
        rental.ended = now
        rental.end = location(rental.car.lat, rental.car.lng)
        rental.payment = charge(rental)
        rental.car.rentalId = null
        s.publish(rental.channel, "reservationEvent", mapOf("rentalId" to rental.id, "type" to "RENTAL_ENDED"))
        vehicleStatus(rental.car, "FREE")
    }

    /** The end-of-trip checks that fail and were not accepted: the car must stand in its home zone. */
    private fun endChecks(rental: Rental): List<String> {
        val failed = mutableListOf<String>()
        if (!s.serviceable(rental.serviceId, rental.car.lat, rental.car.lng, "DROPOFF")) failed += "PARKING_ZONE_CHECK"
        return failed - rental.acceptedChecks
    }

    private fun charge(rental: Rental): Map<String, Any?> {
        val customer = s.customers.getValue(rental.customerId)
        val now = s.now()
        val driveMinutes = ceil(rental.driveMillis / 60_000.0).toInt()
        val parkMinutes = ceil(rental.parkMillis / 60_000.0).toInt()
        val drive = round2(driveMinutes * rental.car.type["drivePerMinute"].asDouble)
        val park = round2(parkMinutes * rental.car.type["parkPerMinute"].asDouble)
        val tax = round2((drive + park) * s.setting("taxRate").asDouble)
        val total = round2(drive + park + tax)
        val credits = customer.spendCredits(total, now)
        val display = mutableListOf(
                mapOf("amount" to money(drive), "display" to "Driving time ($driveMinutes min)"),
                mapOf("amount" to money(park), "display" to "Parking time ($parkMinutes min)"),
                mapOf("amount" to money(tax), "display" to "Tax"))
        if (credits > 0) display += mapOf("amount" to "-" + money(credits), "display" to "Promo Credits")
        val last4 = customer.card()?.last4 ?: ""
        return mapOf("payment_last_four_digits" to last4, "cc_last_four_digits" to last4, "original_total" to total,
                "payment_display" to display, "total_to_charge" to mapOf("amount" to round2(total - credits)))
    }

    private fun pin(c: Call): Any {
        val customer = s.customerOf(c)
        val rental = rentalOf(c, customer)
        if (c["reservationEventId"] != rental.eventId) throw ApiError(400, "reservationEventId does not match the rental")
        if (rental.status != "RESERVED" || !rental.pinRequested) throw ApiError(409, "The car has not asked for a PIN.")
        val max = s.setting("maxPinTries").asInt
        val resetMinutes = s.setting("pinResetMinutes").asInt
        val now = s.now()
        if (rental.pinBlockedUntil in 1..now) {
            rental.pinTries = 0
            rental.pinBlockedUntil = 0
        }
        val valid = rental.pinBlockedUntil == 0L && customer.pin != null && c["pin"] == customer.pin
        if (valid) {
            rental.pinTries = 0
            rental.status = "BOOKED_DRIVE"
            rental.booked = now
            rental.segmentStart = now
            s.later(s.setting("commandDelayMillis").asLong) {
                s.publish(rental.channel, "reservationEvent", mapOf("rentalId" to rental.id, "type" to "RENTAL_STARTED"))
                // The car has its PIN and asks for it no more.
                s.publish(rental.channel, "vehiclePinEvent", mapOf("rentalId" to rental.id, "pinEvent" to "PIN_REVOKE"))
                vehicleStatus(rental.car, "BOOKED")
            }
        } else if (rental.pinBlockedUntil == 0L) {
            rental.pinTries++
            if (rental.pinTries >= max) {
                rental.pinBlockedUntil = now + resetMinutes * 60_000L
                s.publish(rental.channel, "vehiclePinEvent", mapOf("rentalId" to rental.id, "pinEvent" to "PIN_BLOCK"))
            }
        }
        return mapOf("currentNumberOfPinInvalidTries" to rental.pinTries.toString(), "maximumNumberOfPinInvalidTries" to max.toString(),
                "maximumPinTriesResetDuration" to resetMinutes.toString(), "pinValid" to valid)
    }

    private fun acceptChecks(c: Call): Any? {
        val rental = rentalOf(c, s.customerOf(c))
        if (c["reservationEventId"] != rental.eventId) throw ApiError(400, "reservationEventId does not match the rental")
        val checks = c.body.getAsJsonArray("acceptedChecks")?.map { it.asString }.orEmpty()
        val refused = checks.filter { it !in ACCEPTABLE_CHECKS }
        if (refused.isNotEmpty()) throw ApiError(400, "These checks can't be accepted: ${refused.joinToString()}")
        rental.acceptedChecks += checks
        return null
    }

    private fun retryChecks(c: Call): Any? {
        val rental = rentalOf(c, s.customerOf(c))
        if (c["reservationEventId"] != rental.eventId) throw ApiError(400, "reservationEventId does not match the rental")
        c.device?.let { if (rental.status.startsWith("BOOKED")) { rental.car.lat = it.first; rental.car.lng = it.second } }
        val failed = if (rental.status.startsWith("BOOKED")) endChecks(rental) else emptyList()
        s.later(s.setting("commandDelayMillis").asLong) {
            s.publish(rental.channel, "failedCheckResultEvent", mapOf("rentalId" to rental.id,
                    "failedEndTripChecks" to failed, "failedParkChecks" to emptyList<String>()))
        }
        return null
    }

    private fun damage(c: Call): Any {
        val customer = s.customerOf(c)
        val report = c.body.deepCopy()
        report.remove("drivable")
        val id = s.nextId().toString()
        report.addProperty("id", id)
        report.addProperty("customerId", customer.id)
        damages[id] = report
        return report
    }

    private fun imageUrl(c: Call): Any {
        s.customerOf(c)
        val id = c.need("damageId")
        if (id !in damages) throw ApiError(404, "No damage report $id")
        val name = UUID.randomUUID().toString() + ".jpg"
        uploads["$id/$name"] = ByteArray(0)
        return mapOf("s3PreSignedUrl" to s.url("uploads/damages/$id/$name?X-Amz-Expires=900"))
    }

    /** The PUT to an upload URL that [imageUrl] handed out; a URL it didn't hand out is refused. */
    fun storeImage(c: Call): Any? {
        val key = "${c.need("damageId")}/${c.need("name")}"
        // Only whether imageUrl handed out this key is checked: the X-Amz-Expires=900 in that URL
        // is never enforced here, unlike an S3 presigned URL, which S3 refuses with AccessDenied
        // once that many seconds have passed.
        if (key !in uploads) return Reply(403, "<Error><Code>AccessDenied</Code></Error>", "application/xml")
        uploads[key] = c.bytes
        damages[c.need("damageId")]?.let { report ->
            val images = report.getAsJsonArray("images") ?: com.google.gson.JsonArray().also { report.add("images", it) }
            images.add(s.url("uploads/damages/$key"))
        }
        return Reply(200)
    }

    private fun rate(c: Call): Any? {
        val customer = s.customerOf(c)
        if (c.body.has("tripId")) return s.rides.rate(c, customer)
        val rental = rentals[c.need("rentalId")] ?: throw ApiError(404, "No rental ${c["rentalId"]}")
        if (rental.customerId != customer.id) throw ApiError(403, "Rental ${rental.id} belongs to another customer")
        if (rental.status != "ENDED") throw ApiError(409, "Only an ended rental can be rated")
        rental.rating = c.body.deepCopy()
        return null
    }

    /** A past drive from the seed: [d] names the car and its start place; it ended where the car stands. */
    fun seedDrive(customer: Customer, d: JsonObject) {
        val car = car(d["car"].asString)
        val place = s.places.first { it.id == d["from"].asString }
        val ended = s.now() - d["daysAgo"].asLong * State.DAY
        val driveMillis = d["driveMinutes"].asLong * 60_000
        val parkMillis = d["parkMinutes"].asLong * 60_000
        val booked = ended - driveMillis - parkMillis
        val rental = Rental(s.nextId().toString(), customer.id, car, car.serviceId, booked - 60_000, booked, location(place.lat, place.lng))
        rental.status = "ENDED"
        rental.booked = booked
        rental.ended = ended
        rental.driveMillis = driveMillis
        rental.parkMillis = parkMillis
        rental.end = location(car.lat, car.lng)
        rental.payment = charge(rental)
        rentals[rental.id] = rental
    }

    private fun list(c: Call): Any {
        val customer = s.customerOf(c)
        val mine = rentals.values.filter { it.customerId == customer.id }.sortedByDescending { it.id.toInt() }
        val chosen = if (c["in_progress"].equals("true", true)) mine.filter { it.active } else mine
        val size = c["page_size"]?.toIntOrNull() ?: 20
        val page = c["page"]?.toIntOrNull() ?: 1
        return mapOf("results" to chosen.drop((page - 1) * size).take(size).map { rentalJson(it) },
                "object_count" to chosen.size, "page" to page)
    }

    // region scheduled rentals (made through the reservation web page)

    private fun scheduledOf(c: Call): List<Map<String, Any?>> {
        val customer = s.customerOf(c)
        val serviceId = c["service_id"]
        return scheduled.values.filter {
            it["customer_id"] == customer.id && it["status"] in setOf("scheduled", "started") && (serviceId == null || it["service_id"] == serviceId)
        }
    }

    private fun cancelScheduled(c: Call): Any? {
        val customer = s.customerOf(c)
        // A started booking is ended early through the id of the rental that picked it up.
        val booking = (scheduled[c.need("id")] ?: scheduled.values.find { it["rental_id"] == c["id"] })?.takeIf { it["customer_id"] == customer.id }
                ?: throw ApiError(404, "No scheduled rental ${c["id"]}")
        val now = s.now()
        val rental = rentals[booking["rental_id"]]
        if (booking["status"] == "started" && rental?.active == true) {
            rental.car.doorsLocked = true
            end(rental, now)
            booking["status"] = "ended"
            return null
        }
        if (booking["status"] != "scheduled") throw ApiError(409, "This reservation is ${booking["status"]}.")
        booking["status"] = "cancelled"
        booking["cancelled_date_time"] = utc(now)
        if (now > parseTime(booking["cancellation_fee_cutoff_date_time"] as String)!!) {
            booking["cancellation_payment"] = booking["cancellation_fee"]
        }
        s.send(customer.email, "email", "Your reservation ${booking["id"]} was cancelled.")
        return null
    }

    /** The page that the app opens at `scheduledRentalURL`: a form to reserve a car type ahead. */
    private fun reservePage(c: Call): Any {
        val customer = s.customerOf(c)
        val service = c.header("X-service_id") ?: s.services.values.first { it.scheduledRental && it.enabled && it.type == "carsharing" }.id.toString()
        val token = c.header("Authorization")!!.removePrefix("Bearer").trim()
        val types = carTypes.joinToString("") { "<option value=\"${it["id"].asString}\">${it["name"].asString}</option>" }
        val placeOptions = s.places.joinToString("") { "<option value=\"${it.id}\">${it.name}</option>" }
        return Reply(200, """<!DOCTYPE html><html><body><h1>Reserve a car, ${customer.firstName}</h1>
            |<form method="post"><input type="hidden" name="token" value="$token"><input type="hidden" name="service_id" value="$service">
            |<label>Car <select name="vehicle_type_id">$types</select></label>
            |<label>Pick up at <select name="place">$placeOptions</select></label>
            |<label>Start (UTC) <input type="datetime-local" name="start" required></label>
            |<label>Hours <input type="number" name="hours" min="1" max="72" value="2"></label>
            |<button type="submit">Reserve</button></form></body></html>""".trimMargin(), "text/html")
    }

    private fun reserve(c: Call): Any {
        val form = String(c.bytes, Charsets.UTF_8).split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val customer = s.customerByToken(form["token"].orEmpty())
        s.canReserve(customer)?.let { (key, text) -> throw ApiError(403, text, key) }
        val type = carTypes.find { it["id"].asString == form["vehicle_type_id"] } ?: throw ApiError(400, "Choose a car type")
        val place = s.places.find { it.id == form["place"] } ?: throw ApiError(400, "Choose a pick-up place")
        val serviceId = form["service_id"]?.toIntOrNull() ?: throw ApiError(400, "service_id is required")
        val start = parseTime(form["start"]) ?: throw ApiError(400, "Enter a start time")
        val hours = form["hours"]?.toIntOrNull()?.takeIf { it in 1..72 } ?: throw ApiError(400, "Enter 1 to 72 hours")
        if (start < s.now()) throw ApiError(400, "The start time has passed")
        val end = start + hours * 3_600_000L
        val price = round2(hours * 60 * type["drivePerMinute"].asDouble * (1 + s.setting("taxRate").asDouble))
        val id = s.nextId()
        val booking = mutableMapOf<String, Any?>("id" to id.toString(), "customer_id" to customer.id, "service_id" to serviceId.toString(),
                "vehicle_type_id" to type["id"].asString, "status" to "scheduled", "created_at_date_time" to utc(s.now()),
                "scheduled_start_date_time" to utc(start), "scheduled_end_date_time" to utc(end),
                "cancellation_fee_cutoff_date_time" to utc(start - 24 * 3_600_000L), "late_return_fee_cutoff_date_time" to utc(end + 15 * 60_000L),
                "price" to mapOf("amount" to price, "currency" to "USD", "type" to "ESTIMATE"),
                "cancellation_fee" to mapOf("amount" to round2(price / 4), "currency" to "USD", "type" to "ACTUAL"),
                "start_location" to location(place.lat, place.lng), "end_location" to location(place.lat, place.lng))
        scheduled[id.toString()] = booking
        s.later(start - s.now()) { pickUpScheduled(booking, place) }
        return Reply(200, "<!DOCTYPE html><html><body><h1>Reserved</h1><p>${type["name"].asString} at ${place.name}, " +
                "${booking["scheduled_start_date_time"]} to ${booking["scheduled_end_date_time"]}.</p></body></html>", "text/html")
    }

    /** At its start, a scheduled rental holds the nearest free car of its type in its market for its member. */
    private fun pickUpScheduled(booking: MutableMap<String, Any?>, place: Place) {
        if (booking["status"] != "scheduled") return
        val customer = s.customers.getValue(booking["customer_id"] as String)
        val car = cars.filter { it.rentalId == null && it.typeId == booking["vehicle_type_id"]
                && s.services[it.serviceId]?.marketId == s.services[(booking["service_id"] as String).toInt()]?.marketId }
                .minByOrNull { distanceMeters(it.lat, it.lng, place.lat, place.lng) }
        if (car == null || rentals.values.any { it.customerId == customer.id && it.active }) {
            booking["status"] = "failed"
            s.send(customer.email, "email", "We could not get your reserved car ready; the reservation ${booking["id"]} is not charged.")
            return
        }
        val minutes = (parseTime(booking["scheduled_end_date_time"] as String)!! - s.now()) / 60_000
        val rental = hold(customer, car, (booking["id"] as String).toInt(), maxOf(minutes, 1))
        booking["status"] = "started"
        booking["rental_id"] = rental.id
        booking["vehicle_id"] = car.id.toString()
    }

    // endregion

    /** The vehicle and rental routes. */
    fun routes(r: Router) {
        r.on("GET", "v1/vehicles/search") { c ->
            val lat = c.need("lat").toDouble()
            val lng = c.need("lng").toDouble()
            val radius = c.double("distance") ?: 7500.0
            cars.filter { distanceMeters(lat, lng, it.lat, it.lng) <= radius }.map { carJson(it) }
        }
        r.on("GET", "v1/vehicles/types") { carTypes }
        r.on("GET", "v1/vehicles/types/filter-groups") { s.seedArray("filterGroups") }
        r.on("GET", "v1/vehicles/{carId}") { c -> carJson(car(c["carId"])) }
        r.on("POST", "v1/ratings") { c -> rate(c) }
        r.on("POST", "v0/vehicles/{carId}/actions/signal") { c ->
            val customer = s.customerOf(c)
            val car = car(c["carId"])
            if (rentals[car.rentalId]?.customerId != customer.id) throw ApiError(403, "Only the member holding this car can signal it")
            car.signals++
            null
        }
        r.on("GET", "v0/rentals/pricing_info") { c -> pricingInfo(c) }
        r.on("GET", "v1/markets/service/{priceId}/pricing") { c ->
            s.services[c.need("priceId").toInt()]?.pricing ?: throw ApiError(404, "No service ${c["priceId"]}")
        }
        r.on("POST", "v1/rentals") { c -> create(c) }
        r.on("GET", "v0/rentals") { c -> list(c) }
        r.on("GET", "v0/rentals/{rentalId}") { c -> rentalJson(rentalOf(c, s.customerOf(c))) }
        r.on("GET", "v1/rentals/{rentalId}") { c ->
            val rental = rentalOf(c, s.customerOf(c))
            mapOf("id" to rental.id, "customerId" to rental.customerId, "serviceId" to rental.serviceId.toString(),
                    "vehicleId" to rental.car.id.toString())
        }
        r.on("POST", "v0/rentals/{rentalId}/actions/cancel_rental") { c ->
            val rental = rentalOf(c, s.customerOf(c))
            when (rental.status) {
                "RESERVED" -> cancel(rental, c["cancellation_reason"] ?: "customer")
                "CANCELLED" -> Unit
                else -> throw ApiError(409, "A rental that is ${rental.status} can't be cancelled.")
            }
            null
        }
        r.on("POST", "v1/rentals/{rentalId}/actions/remote-control") { c -> command(c) }
        r.on("POST", "v1/rentals/{rentalId}/actions/pin") { c -> pin(c) }
        r.on("POST", "v1/rentals/{rentalId}/actions/accept-checks") { c -> acceptChecks(c) }
        r.on("POST", "v1/rentals/{rentalId}/actions/retry-checks") { c -> retryChecks(c) }
        r.on("POST", "v0/rentals/{id}/actions/send_destination") { c ->
            val rental = rentals[c.need("id")]?.takeIf { it.customerId == s.customerOf(c).id } ?: throw ApiError(404, "No rental ${c["id"]}")
            if (!rental.active) throw ApiError(409, "Rental ${rental.id} is ${rental.status}")
            rental.destination = mapOf("lat" to c.need("navigation_lat"), "lng" to c.need("navigation_lng"),
                    "name" to c["navigation_display_name"])
            null
        }
        r.on("POST", "v0/rentals/{id}/actions/send_receipt") { c ->
            val customer = s.customerOf(c)
            val rental = rentals[c.need("id")]?.takeIf { it.customerId == customer.id } ?: throw ApiError(404, "No rental ${c["id"]}")
            val json = rentalJson(rental)
            if (rental.status != "ENDED") throw ApiError(409, "Rental ${rental.id} has not ended")
            s.send(customer.email, "email", "Receipt for rental ${rental.id}: ${json["total_to_charge_display"]}")
            null
        }
        r.on("GET", "v1/rentals/cancelation-reasons") { s.seedArray("rentalCancellationReasons") }
        r.on("POST", "v1/rentals/{rentalId}/cancelation") { c ->
            val rental = rentalOf(c, s.customerOf(c))
            rental.cancellationReasons = c.body.getAsJsonArray("reasons")?.map { it.asString }
            rental.cancellationDescription = c["description"]
            null
        }
        r.on("POST", "v1/damages") { c -> damage(c) }
        r.on("GET", "v1/damages/values") {
            mapOf("types" to s.seedArray("damageTypes"), "locations" to listOf("LEFT_FRONT", "RIGHT_FRONT", "LEFT_REAR", "RIGHT_REAR"))
        }
        r.on("GET", "v1/damages/{damageId}/image-url") { c -> imageUrl(c) }
        r.on("GET", "v0/scheduled_rentals") { c -> mapOf("results" to scheduledOf(c)) }
        r.on("POST", "v0/scheduled_rentals/{id}/actions/cancel") { c -> cancelScheduled(c) }
        r.on("GET", s.setting("scheduledRentalPath").asString) { c -> reservePage(c) }
        r.on("POST", s.setting("scheduledRentalPath").asString) { c -> reserve(c) }
    }

    private companion object {
        val ACCEPTABLE_CHECKS = setOf("SPECIAL_AREA_CHECK", "FORBIDDEN_PARKING_ZONE_CHECK", "ALLOWED_ZONE_WITH_FEE_CHECK",
                "BOOKING_END_CONFIRMATION_CHECK")
    }
}
