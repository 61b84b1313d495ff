/*
 * Local stand-in for the unreachable Google web APIs that the app calls: Directions
 * (directions/json) and reverse Geocode (geocode/json), plus the small place autocomplete and
 * place-by-id lookup that the app's stand-in places client calls. Everything is computed from
 * the points given and the seeded places: great-circle distance, a duration from a speed per
 * travel mode, and the straight path as an encoded polyline (the format's own encoding).
 */
package com.dorbetix.stubs.server

import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/** A named place of the seed; [address] reads "street, city, STATE postal, country". */
class Place(val id: String, val name: String, val address: String, val lat: Double, val lng: Double) {
    private val parts = address.split(", ")
    val street: String get() = parts.first()
    val city: String get() = parts.getOrElse(parts.size - 3) { "" }
}

private const val EARTH_RADIUS_METERS = 6_371_008.8

/** Great-circle (haversine) distance in meters. */
fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceIn(0.0, 1.0)))
}

/** Ray casting over a polygon of (lat, lng) vertices. */
fun insidePolygon(lat: Double, lng: Double, polygon: List<Pair<Double, Double>>): Boolean {
    var inside = false
    var j = polygon.size - 1
    for (i in polygon.indices) {
        val (yi, xi) = polygon[i]
        val (yj, xj) = polygon[j]
        if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
        j = i
    }
    return inside
}

/** The encoded polyline format: each delta of 1e-5 degrees in 5-bit chunks, offset by 63. */
fun encodePolyline(points: List<Pair<Double, Double>>): String {
    val out = StringBuilder()
    var lastLat = 0L
    var lastLng = 0L
    for ((lat, lng) in points) {
        val eLat = (lat * 1e5).roundToLong()
        val eLng = (lng * 1e5).roundToLong()
        for (delta in listOf(eLat - lastLat, eLng - lastLng)) {
            var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (value >= 0x20) {
                out.append(((0x20 or (value and 0x1f).toInt()) + 63).toChar())
                value = value shr 5
            }
            out.append((value.toInt() + 63).toChar())
        }
        lastLat = eLat
        lastLng = eLng
    }
    return out.toString()
}

/** Travel speed in meters per second for a Directions mode. */
fun speedFor(mode: String?): Double = when (mode?.lowercase()) {
    "walking" -> 1.4
    "biking", "bicycling" -> 4.5
    "transit" -> 7.0
    else -> 9.0
}

/** "lat,lng" or "lat, lng" to a pair, or null. */
fun parseLatLng(text: String?): Pair<Double, Double>? {
    val parts = text?.split(",")?.map { it.trim().toDoubleOrNull() } ?: return null
    if (parts.size != 2 || parts[0] == null || parts[1] == null) return null
    return parts[0]!! to parts[1]!!
}

class Google(private val places: List<Place>) {

    fun directions(origin: String?, destination: String?, mode: String?): Map<String, Any> {
        val from = parseLatLng(origin) ?: return mapOf("routes" to emptyList<Any>(), "status" to "NOT_FOUND")
        val to = parseLatLng(destination) ?: return mapOf("routes" to emptyList<Any>(), "status" to "NOT_FOUND")
        val meters = distanceMeters(from.first, from.second, to.first, to.second)
        val seconds = (meters / speedFor(mode)).roundToInt()
        val leg = mapOf(
                "distance" to mapOf("text" to distanceText(meters), "value" to meters.roundToInt()),
                "duration" to mapOf("text" to durationText(seconds), "value" to seconds),
                "start_location" to mapOf("lat" to from.first, "lng" to from.second),
                "end_location" to mapOf("lat" to to.first, "lng" to to.second))
        val route = mapOf("legs" to listOf(leg), "overview_polyline" to mapOf("points" to encodePolyline(listOf(from, to))))
        return mapOf("routes" to listOf(route), "status" to "OK")
    }

    fun reverseGeocode(latlng: String?): Map<String, Any> {
        val point = parseLatLng(latlng) ?: return mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST")
        val place = nearest(point.first, point.second)
                ?: return mapOf("results" to emptyList<Any>(), "status" to "ZERO_RESULTS")
        return mapOf("results" to listOf(geocodeResult(place)), "status" to "OK")
    }

    fun nearest(lat: Double, lng: Double): Place? = places.minByOrNull { distanceMeters(lat, lng, it.lat, it.lng) }

    /** Places whose name or address holds every word of [input], nearest to the point first. */
    fun autocomplete(input: String?, lat: Double?, lng: Double?): Map<String, Any> {
        val words = input.orEmpty().lowercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        val found = places.filter { place ->
            val text = "${place.name} ${place.address}".lowercase()
            words.isNotEmpty() && words.all { text.contains(it) }
        }.sortedBy { if (lat != null && lng != null) distanceMeters(lat, lng, it.lat, it.lng) else 0.0 }
        return mapOf("predictions" to found.map {
            mapOf("place_id" to it.id, "primary_text" to it.name, "secondary_text" to it.address,
                    "full_text" to "${it.name}, ${it.address}")
        }, "status" to if (found.isEmpty()) "ZERO_RESULTS" else "OK")
    }

    fun place(id: String): Map<String, Any>? = places.find { it.id == id }?.let {
        mapOf("id" to it.id, "name" to it.name, "address" to it.address, "lat" to it.lat, "lng" to it.lng)
    }

    private fun geocodeResult(place: Place): Map<String, Any> {
        val parts = place.address.split(", ")
        val components = mutableListOf<Map<String, Any>>()
        val street = parts.first()
        val number = street.substringBefore(' ')
        if (number.isNotEmpty() && number.all { it.isDigit() }) {
            components += component(number, number, "street_number")
            components += component(street.substringAfter(' '), street.substringAfter(' '), "route")
        } else {
            components += component(street, street, "route")
        }
        if (parts.size >= 4) {
            val statePostal = parts[parts.size - 2].split(" ")
            components += component(parts[parts.size - 3], parts[parts.size - 3], "locality", "political")
            components += component(statePostal.first(), statePostal.first(), "administrative_area_level_1", "political")
            components += component(statePostal.last(), statePostal.last(), "postal_code")
        }
        components += component(parts.last(), parts.last(), "country", "political")
        return mapOf("address_components" to components, "formatted_address" to place.address,
                "geometry" to mapOf("location" to mapOf("lat" to place.lat, "lng" to place.lng)),
                "place_id" to place.id, "types" to listOf("street_address"))
    }

    private fun component(long: String, short: String, vararg types: String) =
            mapOf("long_name" to long, "short_name" to short, "types" to types.toList())

    private fun distanceText(meters: Double): String {
        val miles = meters / 1609.344
        return if (miles < 0.1) "${(meters * 3.28084).roundToInt()} ft" else "${(miles * 10).roundToInt() / 10.0} mi"
    }

    private fun durationText(seconds: Int): String {
        val minutes = maxOf(1, ceil(seconds / 60.0).toInt())
        return if (minutes < 60) "$minutes min${if (minutes == 1) "" else "s"}"
        else "${minutes / 60} hour${if (minutes / 60 == 1) "" else "s"} ${minutes % 60} mins"
    }
}
