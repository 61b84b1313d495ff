/*
 * Local stand-in for the app's unreachable backend: the state that it keeps in memory (seeded
 * from seed.json), its accounts and tokens (also behind the Auth0 token endpoint stand-in), and
 * the customer, registration, system, market and region endpoints. Cars and rentals are in
 * Rentals.kt, drivers, trips and scheduled rides in Rides.kt.
 */
package com.dorbetix.stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

private val UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private val STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC)

/** API time: `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` in UTC. */
fun utc(ms: Long): String = UTC_FORMAT.format(Instant.ofEpochMilli(ms))

/** Channel message time: `yyyy-MM-dd'T'HH:mm:ss.SSS` in UTC. */
fun stamp(ms: Long): String = STAMP_FORMAT.format(Instant.ofEpochMilli(ms))

/** An ISO time with or without fraction and offset ("Z", "+00:00", "+0000"); no offset means UTC. */
fun parseTime(text: String?): Long? {
    val t = text?.trim()?.replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2") ?: return null
    return runCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
}

fun money(amount: Double): String = "$" + String.format(Locale.US, "%.2f", amount)

fun round2(amount: Double): Double = Math.round(amount * 100) / 100.0

fun digits(phone: String?): String = phone.orEmpty().filter { it.isDigit() }.takeLast(10)

class Card(val type: String, val last4: String, val expMonth: Int, val expYear: Int) {
    fun valid(): Boolean = !LocalDate.of(expYear, expMonth, 1).plusMonths(1).isBefore(LocalDate.now(ZoneOffset.UTC).plusDays(1))
}

class License(val number: String, val state: String?, val dateOfBirth: String?, val expiry: String, val verified: Boolean) {
    fun expired(): Boolean = runCatching { LocalDate.parse(expiry.take(10)).isBefore(LocalDate.now(ZoneOffset.UTC)) }.getOrDefault(true)
}

class Credit(val code: String?, val total: Double, var remaining: Double, val expires: Long, val category: String?, val type: String)

/** A message that the backend sent to a member (SMS or e-mail); kept so that a reader can see it. */
class Message(val to: String, val kind: String, val text: String, val time: Long)

class Customer(val id: String, var email: String, var password: String, var firstName: String, var lastName: String,
               var phone: String) {
    var phoneVerified = false
    var verificationCode: String? = null
    var pin: String? = null
    var tosVersion = 0
    val cards = mutableListOf<Card>()
    var license: License? = null
    var registrationFeeCharged = false
    var product: String? = null
    var blocked = false
    val favoriteDrivers = mutableListOf<Int>()
    var doNotDisturb: Boolean? = null
    var temperature: Int? = null
    var radioStationId: Int? = null
    val addresses = mutableMapOf<String, Map<String, String?>>()
    val credits = mutableListOf<Credit>()
    val usedPromoCodes = mutableSetOf<String>()
    var referredBy: String? = null
    var mailingAddress: String? = null

    fun card(): Card? = cards.lastOrNull()

    fun balance(now: Long): Double = round2(credits.filter { it.expires > now }.sumOf { it.remaining })

    /** Takes up to [amount] from the member's credits, oldest expiry first; returns what was taken. */
    fun spendCredits(amount: Double, now: Long): Double {
        var left = amount
        for (credit in credits.filter { it.expires > now && it.remaining > 0 }.sortedBy { it.expires }) {
            val used = minOf(left, credit.remaining)
            credit.remaining = round2(credit.remaining - used)
            left = round2(left - used)
        }
        return round2(amount - left)
    }
}

class ServiceInfo(val id: Int, val marketId: Int, val type: String, val name: String, val enabled: Boolean,
                  val exclusive: Boolean, val lat: Double, val lng: Double, val radius: Int, val pricing: JsonArray,
                  val scheduledRental: Boolean)

class RegionArea(val id: Int, val service: Int, val name: String, val restriction: String, val polygon: List<Pair<Double, Double>>) {
    fun contains(lat: Double, lng: Double) = insidePolygon(lat, lng, polygon)
}

class State(private val seed: JsonObject, val baseUrl: () -> String) {

    val gson = Gson()
    val hub = PubNubHub()
    val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "local-server-timer").apply { isDaemon = true }
    }
    val random = SecureRandom()
    private var lastId = 2000

    val settings: JsonObject = seed.getAsJsonObject("settings")
    /** Each service's registration fee, by its id; tests may change it. */
    val registrationFees: JsonObject = seed.getAsJsonObject("registrationFee") ?: JsonObject()
    val places = seed.getAsJsonArray("places").map { it.asJsonObject }.map {
        Place(it["id"].asString, it["name"].asString, it["address"].asString, it["lat"].asDouble, it["lng"].asDouble)
    }
    val google = Google(places)
    val markets: JsonArray = seed.getAsJsonArray("markets")
    val services: Map<Int, ServiceInfo> = markets.map { it.asJsonObject }.flatMap { m ->
        m.getAsJsonArray("services").map { it.asJsonObject }.map {
            ServiceInfo(it["serviceId"].asInt, m["id"].asInt, it["type"].asString, it["serviceName"].asString,
                    it["enabled"].asBoolean, it["exclusive"].asBoolean, m["latitude"].asDouble, m["longitude"].asDouble,
                    m["radius"].asInt, it.getAsJsonArray("pricing"), it["scheduledRentalSupported"].asBoolean)
        }
    }.associateBy { it.id }
    val regions = seed.getAsJsonArray("regions").map { it.asJsonObject }.map { r ->
        RegionArea(r["id"].asInt, r["service"].asInt, r["name"].asString, r["restriction"].asString,
                r.getAsJsonArray("polygon").map { it.asJsonArray[0].asDouble to it.asJsonArray[1].asDouble })
    }
    val serviceTimes: MutableMap<Int, List<JsonArray>> = seed.getAsJsonObject("serviceTimes").entrySet()
            .associate { (id, times) -> id.toInt() to times.asJsonArray.map { it.asJsonArray } }.toMutableMap()
    private val seededAt = System.currentTimeMillis()

    val customers = linkedMapOf<String, Customer>()
    private val accessTokens = mutableMapOf<String, Pair<String, Long>>()
    private val refreshTokens = mutableMapOf<String, String>()
    /** How many refresh_token grants have been answered. */
    var refreshGrants = 0

    /** Every SMS and e-mail sent, oldest first (a member's phone and inbox). */
    val outbox = mutableListOf<Message>()

    val rentals = Rentals(this)
    val rides = Rides(this)

    init {
        seed.getAsJsonArray("members").map { it.asJsonObject }.forEach { m ->
            val customer = Customer(m["id"].asString, m["email"].asString, m["password"].asString,
                    m["firstName"].asString, m["lastName"].asString, m["phone"].asString)
            customer.pin = m.text("pin")
            customer.phoneVerified = m["phoneVerified"]?.asBoolean ?: false
            customer.tosVersion = m["tosVersion"]?.asInt ?: 0
            customer.registrationFeeCharged = m["registrationFeeCharged"]?.asBoolean ?: false
            m.getAsJsonObject("license")?.let {
                customer.license = License(it["number"].asString, it.text("state"), it.text("dateOfBirth"), it["expiry"].asString, true)
            }
            m.getAsJsonObject("card")?.let {
                customer.cards += Card(it["type"].asString, it["last4"].asString, it["expMonth"].asInt, it["expYear"].asInt)
            }
            m.getAsJsonArray("addresses")?.map { it.asJsonObject }?.forEach { a ->
                customer.addresses[a["name"].asString] = a.entrySet().associate { (k, v) -> k to v.asString }
            }
            customers[customer.id] = customer
            lastId = maxOf(lastId, customer.id.toIntOrNull() ?: 0)
            m.getAsJsonArray("drives")?.forEach { rentals.seedDrive(customer, it.asJsonObject) }
            m.getAsJsonArray("rides")?.forEach { rides.seedRide(customer, it.asJsonObject) }
        }
    }

    fun now() = System.currentTimeMillis()

    fun nextId(): Int = ++lastId

    fun setting(name: String): JsonElement = settings[name] ?: throw IllegalStateException("seed settings lack $name")

    fun url(path: String) = if (path.startsWith("http")) path else baseUrl() + path

    fun seedArray(name: String): JsonArray = seed.getAsJsonArray(name) ?: JsonArray()

    /** Publishes `{key: fields}` on [channel], with the channel timestamp added. */
    fun publish(channel: String, key: String, fields: Map<String, Any?>) {
        hub.publish(channel, gson.toJsonTree(mapOf(key to fields + ("timestamp" to stamp(now())))))
    }

    /** Runs [task] under the state's lock after [millis]. */
    fun later(millis: Long, task: () -> Unit) {
        timer.schedule({
            try {
                synchronized(this) { task() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, millis, TimeUnit.MILLISECONDS)
    }

    fun send(to: String, kind: String, text: String) {
        outbox += Message(to, kind, text, now())
        println("[local-server] $kind to $to: $text")
    }

    fun close() {
        hub.close()
        timer.shutdownNow()
    }

    // region accounts and tokens

    /** The member that the bearer token names; 401 without a live token. */
    fun customerOf(c: Call): Customer = customerByToken(c.header("Authorization")?.removePrefix("Bearer")?.trim().orEmpty())

    fun customerByToken(token: String): Customer {
        val (id, expires) = accessTokens[token] ?: throw ApiError(401, "Authentication credentials were not provided or are invalid")
        if (expires < now()) throw ApiError(401, "The access token has expired")
        val customer = customers[id] ?: throw ApiError(401, "Unknown customer")
        if (customer.blocked) throw ApiError(403, "This account is blocked", "customer.error.blocked")
        return customer
    }

    /** As [customerOf], and the customer id in the path (if any) must be that member's. */
    fun own(c: Call): Customer {
        val customer = customerOf(c)
        val pathId = c.params["customer_id"] ?: c.params["customerId"] ?: c.params["id"]
        if (pathId != null && pathId != customer.id) throw ApiError(403, "Not allowed for customer $pathId")
        return customer
    }

    private fun issueTokens(customer: Customer, scope: String?, refresh: String?): Map<String, Any?> {
        val seconds = setting("accessTokenSeconds").asLong
        val access = "at_" + UUID.randomUUID().toString().replace("-", "")
        accessTokens[access] = customer.id to now() + seconds * 1000
        val refreshToken = refresh ?: ("rt_" + UUID.randomUUID().toString().replace("-", "")).also { refreshTokens[it] = customer.id }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = mapOf("iss" to baseUrl(), "sub" to "auth0|${customer.id}", "email" to customer.email,
                "name" to "${customer.firstName} ${customer.lastName}", "iat" to now() / 1000, "exp" to now() / 1000 + seconds)
        // The ID token carries an "alg":"none" header and an empty signature part, unlike the ID
        // tokens Auth0 issues, which are always signed, so a client that verifies the signature
        // will reject this one.
        val idToken = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                encoder.encodeToString(gson.toJson(claims).toByteArray()) + "."
        return mapOf("access_token" to access, "id_token" to idToken, "refresh_token" to refreshToken,
                "token_type" to "Bearer", "expires_in" to seconds, "scope" to (scope ?: "openid offline_access"))
    }

    private fun account(email: String?, password: String?): Customer? =
            customers.values.find { it.email.equals(email?.trim(), ignoreCase = true) && it.password == password }

    /** Auth0's POST /oauth/token: password-realm and refresh_token grants. */
    fun auth0Token(c: Call): Any {
        fun refuse(error: String, description: String) = Reply(403, mapOf("error" to error, "error_description" to description))
        return when (c["grant_type"]) {
            "http://auth0.com/oauth/grant-type/password-realm", "password" -> {
                val customer = account(c["username"], c["password"]) ?: return refuse("invalid_grant", "Wrong email or password.")
                if (customer.blocked) return Reply(401, mapOf("error" to "unauthorized", "error_description" to "user is blocked"))
                issueTokens(customer, c["scope"], null)
            }
            "refresh_token" -> {
                refreshGrants++
                val id = refreshTokens[c["refresh_token"]] ?: return refuse("invalid_grant", "Unknown or invalid refresh token.")
                issueTokens(customers.getValue(id), c["scope"], c["refresh_token"])
            }
            else -> refuse("unsupported_grant_type", "Unsupported grant type: ${c["grant_type"]}")
        }
    }

    // endregion

    fun customerJson(cu: Customer): Map<String, Any?> {
        val station = seedArray("radioStations").map { it.asJsonObject }.find { it["id"].asInt == cu.radioStationId }
        return mapOf("id" to cu.id, "email" to cu.email, "first_name" to cu.firstName, "last_name" to cu.lastName,
                "phone_number" to cu.phone, "is_jumio_verified" to (cu.license?.verified == true), "jumio_in_progress" to cu.license?.let { false },
                "blocked" to cu.blocked, "phone_number_verified" to cu.phoneVerified,
                "has_valid_payment_card" to (cu.card()?.valid() == true), "last_signed_tos_version" to cu.tosVersion,
                "pin_number" to cu.pin?.let { "*".repeat(it.length) }, "can_reserve_car" to (canReserve(cu) == null),
                "favorite_drivers" to cu.favoriteDrivers, "num_of_paid_drives" to rentals.paidDrives(cu.id),
                "personalization" to mapOf("do_not_disturb" to cu.doNotDisturb, "temperature" to cu.temperature,
                        "radio_station" to (station ?: mapOf("frequency" to 0.0, "genre" to "Ads", "id" to 0, "name" to "No radio"))))
    }

    /** Why [cu] may not hold a car (an error key and text), or null if they may. */
    fun canReserve(cu: Customer): Pair<String, String>? {
        val license = cu.license
        return when {
            cu.blocked -> "customer.error.blocked" to "This account is blocked."
            license == null -> "rental.error.noLicense" to "Add a driver's licence before holding a car."
            license.expired() -> "rental.error.licenseExpired" to "Your driver's licence has expired."
            !license.verified -> "rental.error.verificationInProgress" to "Your driver's licence is still being verified."
            cu.card()?.valid() != true -> "rental.error.invalidCreditCard" to "Add a valid payment card before holding a car."
            else -> null
        }
    }

    /** The regions of [serviceId] holding the point for a pickup or drop-off. */
    fun serviceable(serviceId: Int, lat: Double, lng: Double, regionType: String = "PICKUP"): Boolean {
        val refused = if (regionType.equals("DROPOFF", true)) setOf("unserviced", "pick up only") else setOf("unserviced", "drop off only")
        return regions.any { it.service == serviceId && it.restriction !in refused && it.contains(lat, lng) }
    }

    fun serviceTimes(serviceId: Int): List<Map<String, Any>> = serviceTimes[serviceId].orEmpty().mapIndexed { i, t ->
        mapOf("id" to "$serviceId-$i", "start_weekday" to t[0].asInt, "start_time" to t[1].asString,
                "end_weekday" to t[2].asInt, "end_time" to t[3].asString, "spans_week" to (t[2].asInt < t[0].asInt))
    }

    /** Whether [serviceId] runs at [time], by its weekly service times in the market's zone. */
    fun inService(serviceId: Int, time: Long): Boolean {
        val times = serviceTimes[serviceId] ?: return true
        val local = Instant.ofEpochMilli(time).atZone(ZONE)
        val week = local.dayOfWeek.value - 1
        val minuteOfWeek = week * 1440 + local.hour * 60 + local.minute
        return times.any { t ->
            val start = t[0].asInt * 1440 + minutes(t[1].asString)
            var end = t[2].asInt * 1440 + minutes(t[3].asString)
            if (end <= start) end += 7 * 1440
            minuteOfWeek in start until end || minuteOfWeek + 7 * 1440 in start until end
        }
    }

    private fun minutes(time: String): Int {
        val parts = time.split(":").map { it.toInt() }
        return parts[0] * 60 + parts[1] + if (parts.getOrElse(2) { 0 } > 0) 1 else 0
    }

    /** The latest in-app notification (a banner or a web page) for the members; null: none. */
    var marketingMessage: JsonElement? = seed["marketingMessage"]?.takeUnless { it.isJsonNull }

    /**
     * Sends an in-app notification (a banner, a web page, an outage) once to each market, on the
     * broadcast channel of its first open service: the app merges the channels of a market's services.
     */
    fun broadcast(notification: JsonElement) = services.values.filter { it.enabled && !it.exclusive }.distinctBy { it.marketId }.forEach {
        hub.publish("BCSI${it.id}", JsonObject().apply { add("inAppNotification", notification) })
    }

    fun unresolvedIncidents(): List<JsonElement> = seedArray("incidents").filter { it.asJsonObject["resolved_at"]?.isJsonNull != false }

    private fun newVerificationCode(cu: Customer) {
        cu.verificationCode = (100 + random.nextInt(900)).toString()
        send(cu.phone, "sms", "Your DorbeTix verification code is ${cu.verificationCode}")
    }

    private fun register(c: Call): Any {
        val email = c.need("email").trim()
        val phone = c.need("phoneNumber")
        val password = c.need("password")
        when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> throw ApiError(400, "Enter a valid email address.")
            password.length < 8 -> throw ApiError(400, "The password must have at least 8 characters.")
            digits(phone).length < 10 -> throw ApiError(400, "Enter a valid phone number.")
            customers.values.any { it.email.equals(email, true) } -> throw ApiError(400, "This email is already in use.")
            customers.values.any { digits(it.phone) == digits(phone) } -> throw ApiError(400, "An account with this phone number already exists.")
        }
        val customer = Customer(nextId().toString(), email, password, c.need("firstName"), c.need("lastName"), phone)
        c["referredBy"]?.takeIf { it.isNotBlank() }?.let { referrer ->
            customer.referredBy = referrer
            if (customers.containsKey(referrer)) {
                val amount = setting("referralCredit").asDouble
                customer.credits += Credit(null, amount, amount, now() + 365 * DAY, "referral", "registration")
            }
        }
        customers[customer.id] = customer
        newVerificationCode(customer)
        return customerJson(customer)
    }

    private fun setLicense(c: Call): Any {
        val cu = own(c)
        val expiry = c.need("license_expiry_date")
        val license = License(c.need("license_number"), c["license_issued_state"], c["date_of_birth"], expiry,
                c["is_license_verified"]?.toBoolean() ?: true)
        if (license.expired()) throw ApiError(400, "The licence expiry date must be in the future.", "general.error.failedUpdateDetail")
        val born = c["date_of_birth"]?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        if (born != null && born.plusYears(MINIMUM_AGE).isAfter(LocalDate.now(ZoneOffset.UTC))) {
            throw ApiError(400, "Drivers must be at least $MINIMUM_AGE years old.", "general.error.failedUpdateDetail")
        }
        cu.license = license
        return customerJson(cu)
    }

    private fun addCard(c: Call): Any? {
        val cu = own(c)
        val token = c.need("paymentCardToken")
        // A card token names its card as tok_<brand>_<last4>_<month>_<year> where it can; else only its last digits count.
        val parts = token.split('_')
        val card = if (parts.size >= 5 && parts[3].toIntOrNull() != null && parts[4].toIntOrNull() != null) {
            Card(parts[1].replaceFirstChar { it.uppercase() }, parts[2].takeLast(4), parts[3].toInt(), parts[4].toInt())
        } else {
            val now = LocalDate.now(ZoneOffset.UTC)
            Card("Card", token.filter { it.isDigit() }.takeLast(4).padStart(4, '0'), now.monthValue, now.year + 3)
        }
        if (!card.valid()) throw ApiError(402, "The card has expired.", "rental.error.invalidCreditCard")
        cu.cards += card
        return null
    }

    private fun finalizeRegistration(c: Call): Any? {
        val cu = own(c)
        if (cu.registrationFeeCharged) throw ApiError(400, "This customer is already registered.", "customer.error.customRegistered")
        // The member's credits (a promo code's) pay the fee first, the card the rest.
        val fee = registrationFee(c["service_id"]?.toIntOrNull())
        val due = round2(fee - minOf(fee, cu.balance(now())))
        if (due > 0 && cu.card()?.valid() != true) throw ApiError(402, "A valid payment card is needed for the registration fee.", "rental.error.invalidCreditCard")
        cu.spendCredits(fee - due, now())
        cu.registrationFeeCharged = true
        cu.product = c["product"]
        if (due > 0) send(cu.email, "email", "Registration fee of ${money(due)} charged to card ending ${cu.card()!!.last4}")
        return null
    }

    private fun registrationFee(serviceId: Int?): Double = registrationFees[serviceId?.toString()]?.asDouble ?: 0.0

    private fun activatePromo(c: Call): Any {
        val cu = customerOf(c)
        val code = c.need("promocode")
        val promo = seedArray("promoCodes").map { it.asJsonObject }.find { it["code"].asString.equals(code, true) }
                ?: throw ApiError(404, "The promo code $code is not valid.", "promo.error.invalidCode")
        val name = promo["code"].asString
        if (name in cu.usedPromoCodes) throw ApiError(400, "The promo code $name has already been used.", "promo.error.alreadyUsed")
        val amount = promo["amount"].asDouble
        val expires = now() + promo["validDays"].asLong * DAY
        cu.usedPromoCodes += name
        // A code taken while signing up counts as the member's registration credit.
        cu.credits += Credit(name, amount, amount, expires, promo.text("category"), if (cu.tosVersion == 0) "registration" else "promo")
        return mapOf("code" to name, "usage_expiry_datetime" to utc(expires), "coupon_amount_display" to money(amount), "coupon_amount" to amount)
    }

    private fun resetPassword(c: Call): Any? {
        val phone = digits(c.need("phone_number"))
        val cu = customers.values.find { digits(it.phone) == phone } ?: throw ApiError(400, "No account has this phone number.")
        cu.password = "Tmp" + (100000 + random.nextInt(900000)) + "!"
        // The old sign-in no longer holds: its tokens are revoked and the app told so.
        accessTokens.values.removeIf { it.first == cu.id }
        refreshTokens.values.removeIf { it == cu.id }
        publish("CS${cu.id}", "invalidateAuthentication", emptyMap())
        send(cu.phone, "sms", "Your DorbeTix password was reset. Sign in with ${cu.password} and change it in your account.")
        return null
    }

    private fun saveAddress(c: Call, name: String): Any {
        val cu = own(c)
        val fields = listOf("line1", "line2", "city", "state", "postalCode", "country")
        val address = mutableMapOf<String, String?>("type" to (c["type"] ?: name), "name" to name)
        fields.forEach { address[it] = c[it] }
        if (address["country"].isNullOrBlank()) address["country"] = "USA"
        if (address["line1"].isNullOrBlank() || address["city"].isNullOrBlank()) throw ApiError(400, "line1 and city are required")
        cu.addresses[name] = address
        return address
    }

    private fun personalize(c: Call): Any? {
        val cu = own(c)
        c.body["do_not_disturb"]?.takeUnless { it.isJsonNull }?.let { cu.doNotDisturb = it.asBoolean }
        c.body["temperature"]?.takeUnless { it.isJsonNull }?.let { cu.temperature = it.asInt }
        c.body["radio_station_id"]?.takeUnless { it.isJsonNull }?.let { id ->
            if (id.asInt != 0 && seedArray("radioStations").none { it.asJsonObject["id"].asInt == id.asInt }) {
                throw ApiError(400, "Unknown radio station ${id.asInt}")
            }
            cu.radioStationId = id.asInt.takeIf { it != 0 }
        }
        return null
    }

    private fun services(): Map<String, Any> {
        val list = services.values.filter { it.enabled }.map {
            mapOf("id" to it.id.toString(), "name" to it.name, "product" to it.type, "center_lat" to it.lat,
                    "center_lng" to it.lng, "service_radius" to it.radius.toLong(), "description" to it.name,
                    "service_location" to (markets.map { m -> m.asJsonObject }.find { m -> m["id"].asInt == it.marketId }?.get("name")?.asString ?: ""))
        }
        return mapOf("next" to 0, "previous" to 0, "page" to 1, "Page_size" to list.size, "object_count" to list.size, "results" to list)
    }

    /** The regions of [serviceId], each path closed as map data is: it ends where it starts. */
    private fun regionsOf(serviceId: Int): List<Map<String, Any>> = regions.filter { it.service == serviceId }.map {
        val shapeTime = utc(seededAt)
        mapOf("id" to it.id, "service" to it.service, "serviceable" to (it.restriction != "unserviced"),
                "restriction" to it.restriction, "shape" to mapOf("id" to it.id, "name" to it.name, "created_at" to shapeTime,
                "updated_at" to shapeTime, "polygon_path" to (it.polygon + it.polygon.first()).map { (lat, lng) -> mapOf("latitude" to lat, "longitude" to lng) }))
    }

    private fun credits(cu: Customer): Map<String, Any> = mapOf("usable_balance_amount" to cu.balance(now()),
            "credits" to cu.credits.map {
                mapOf("coupon_code" to it.code, "credit_remaining_amount" to it.remaining, "credit_total_amount" to it.total,
                        "usage_expiry_datetime" to utc(it.expires), "coupon_category" to it.category, "credit_type" to it.type)
            })

    private fun versionValid(version: String): Boolean {
        fun parts(v: String) = v.split('.', '-', ' ').mapNotNull { it.toIntOrNull() }
        val have = parts(version)
        val need = parts(setting("minimumAppVersion").asString)
        for (i in 0 until maxOf(have.size, need.size)) {
            val a = have.getOrElse(i) { 0 }
            val b = need.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return true
    }

    /** The customer, registration, system, market and region routes. */
    fun routes(r: Router) {
        r.on("POST", "v1/customers") { c -> register(c) }
        r.on("GET", "v0/customers") { c -> customerJson(customerOf(c)) }
        r.on("PATCH", "v0/customers/{customerId}") { c ->
            val cu = own(c)
            c["pin_number"]?.let { pin ->
                if (!Regex("\\d{4}").matches(pin)) throw ApiError(400, "The PIN must have 4 digits.")
                cu.pin = pin
            }
            c["first_name"]?.takeIf { it.isNotBlank() }?.let { cu.firstName = it }
            c["last_name"]?.takeIf { it.isNotBlank() }?.let { cu.lastName = it }
            null
        }
        r.on("POST", "v0/customers/{customer_id}/actions/resend_pin") { c ->
            val cu = own(c)
            val pin = cu.pin ?: throw ApiError(400, "No PIN has been set.")
            send(cu.phone, "sms", "Your DorbeTix PIN is $pin")
            null
        }
        r.on("POST", "v0/customers/{customer_id}/actions/resend_verification_code") { c ->
            val cu = own(c)
            c["phone_number"]?.takeIf { digits(it).length >= 10 }?.let {
                if (digits(it) != digits(cu.phone) && customers.values.any { o -> digits(o.phone) == digits(it) }) {
                    throw ApiError(400, "An account with this phone number already exists.")
                }
                if (digits(it) != digits(cu.phone)) cu.phoneVerified = false
                cu.phone = it
            }
            newVerificationCode(cu)
            null
        }
        r.on("POST", "v0/customers/{customer_id}/actions/verify_phone_number") { c ->
            val cu = own(c)
            if (cu.verificationCode == null || c["verification_code"]?.trim() != cu.verificationCode) {
                throw ApiError(400, "The verification code is not correct.")
            }
            cu.phoneVerified = true
            cu.verificationCode = null
            null
        }
        r.on("POST", "v0/customers/{customer_id}/actions/accept") { c ->
            own(c).also { it.tosVersion = setting("termsOfServiceVersion").asInt }.let { customerJson(it) }
        }
        r.on("GET", "v0/carsharing-customers/{customer_id}") { c ->
            val cu = own(c)
            mapOf("id" to cu.id, "license" to cu.license?.let {
                mapOf("license_expiry_date" to it.expiry, "is_license_verified" to it.verified,
                        "checkr_in_progress" to false, "checkr_failed" to false)
            })
        }
        r.on("PUT", "v0/carsharing-customers/{customerId}/driver_license") { c -> setLicense(c) }
        r.on("GET", "v0/customers/{customerId}/cards") { c ->
            val cards = own(c).cards
            cards.map {
                mapOf("card_type" to it.type, "last_four_digits" to it.last4, "is_valid" to it.valid(),
                        "in_use" to (it === cards.last()), "expiry_month" to it.expMonth, "expiry_year" to it.expYear)
            }
        }
        r.on("POST", "v1/customers/{customer_id}/cards") { c -> addCard(c) }
        r.on("GET", "v1/system/payment/stripe") { mapOf("publishableKey" to setting("stripePublishableKey").asString) }
        r.on("GET", "v0/customers/{customer_id}/actions/registration_info") { c ->
            val cu = own(c)
            mapOf("customer_registration_data" to mapOf("registration_fee_charged" to cu.registrationFeeCharged),
                    "registration_fee_details" to mapOf("registration_fee" to money(registrationFee(c["service_id"]?.toIntOrNull()))))
        }
        r.on("POST", "v0/customers/{customer_id}/actions/finalize_registration") { c -> finalizeRegistration(c) }
        r.on("GET", "v0/customers/{customer_id}/actions/get_credit_balance") { c -> credits(own(c)) }
        r.on("POST", "v0/customers/promo_code/{promocode}/actions/activate") { c -> activatePromo(c) }
        r.on("POST", "v0/customers/{customer_id}/mailing_address") { c ->
            own(c).mailingAddress = c.need("mailing_address_display")
            null
        }
        r.on("POST", "v0/accounts/actions/reset_password") { c -> resetPassword(c) }
        r.on("GET", "v0/services/personalization_radio_stations") { mapOf("results" to seedArray("radioStations")) }
        r.on("POST", "v0/customers/{id}/actions/personalize") { c -> personalize(c) }
        r.on("GET", "v1/customers/{customer_id}/referred-by") { c -> mapOf("referredBy" to own(c).referredBy) }
        r.on("GET", "v1/marketing/messages/latest") { mapOf("inAppNotification" to marketingMessage) }
        r.on("POST", "v1/customers/{customer_id}/addresses") { c -> saveAddress(c, c.need("name")) }
        r.on("PUT", "v1/customers/{customer_id}/addresses/{name}") { c -> saveAddress(c, c.need("name")) }
        r.on("GET", "v1/customers/{customer_id}/addresses/{name}") { c ->
            own(c).addresses[c.need("name")] ?: throw ApiError(404, "No ${c["name"]} address saved.")
        }
        r.on("POST", "v1/customers/authentication") { c ->
            val cu = account(c["email"], c["password"])?.takeUnless { it.blocked } ?: throw ApiError(401, "Wrong email or password.")
            mapOf("authToken" to issueTokens(cu, null, null)["access_token"])
        }
        r.on("POST", "v0/accounts/actions/token_renew") { c ->
            val cu = customerOf(c)
            mapOf("auth_token" to issueTokens(cu, null, "")["access_token"])
        }
        r.on("POST", "v1/analytics/interana/track") { null }
        r.on("POST", "v1/analytics/interana/batch-track") { null }

        r.on("POST", "v1/system/app-version/info") { c -> mapOf("valid" to versionValid(c.need("version"))) }
        r.on("GET", "v1/system/settings") {
            mapOf("serviceRegionsLastUpdated" to utc(seededAt), "unlockButtonDisplayDistance" to setting("unlockButtonDisplayDistance").asInt,
                    "termsOfServiceVersion" to setting("termsOfServiceVersion").asInt, "aboutTermsUrl" to url(setting("aboutTermsUrl").asString),
                    "scheduledRentalURL" to url(setting("scheduledRentalPath").asString))
        }
        r.on("GET", "v1/system/features") { mapOf("result" to setting("features")) }

        r.on("GET", "v1/markets") { markets }
        r.on("GET", "v0/services") { services() }
        r.on("GET", "v0/service-regions") { c -> regionsOf(c.need("service").toInt()) }
        r.on("GET", "v0/services/service_times") { c -> serviceTimes(c.need("service_id").toInt()) }
        r.on("GET", "v1/markets/{marketId}/services/{serviceId}/location") { c ->
            val serviceId = c.need("serviceId").toInt()
            val lat = c.need("latitude").toDouble()
            val lng = c.need("longitude").toDouble()
            val type = c["regionType"] ?: "PICKUP"
            val service = services[serviceId]
            if (service == null || service.marketId != c.need("marketId").toInt()) throw ApiError(404, "No service $serviceId in market ${c["marketId"]}")
            mapOf("serviceId" to serviceId, "regionType" to type, "latitude" to lat, "longitude" to lng,
                    "serviceable" to serviceable(serviceId, lat, lng, type))
        }
    }

    companion object {
        const val DAY = 24L * 3600 * 1000
        const val MINIMUM_AGE = 21L
        val ZONE: ZoneId = ZoneId.of("America/Los_Angeles")
    }
}

fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
