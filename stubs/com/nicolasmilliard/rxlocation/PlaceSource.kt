// Part of the stand-in for rxlocation's RxGeoDataClient: the data it answers from.
package com.nicolasmilliard.rxlocation

import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

interface PlaceSource {
    fun search(query: String, bounds: LatLngBounds?): List<Place>
    fun place(id: String): Place?
}

data class SimplePlace(
        override val id: String,
        override val name: CharSequence,
        override val address: CharSequence?,
        override val latLng: LatLng
) : Place {
    /**
     * Returns this same object, not a copy. Play Services' Place instead returns a separate
     * immutable copy from freeze, but this object holds no buffer that it would need to outlive.
     */
    override fun freeze(): Place = this
}

/**
 * Places answered by the local server (stubs/server) whose places URL the setting
 * dorbetix.places.url gives; without it no place is found.
 */
class ServerPlaces : PlaceSource {
    private val client = OkHttpClient()

    private fun get(path: String): JsonObject? {
        val base = System.getProperty("dorbetix.places.url") ?: return null
        client.newCall(Request.Builder().url(base + path).build()).execute().use { response ->
            return if (response.isSuccessful) JsonParser.parseString(response.body()!!.string()).asJsonObject else null
        }
    }

    override fun search(query: String, bounds: LatLngBounds?): List<Place> {
        val center = bounds?.center
        val path = "autocomplete?input=" + URLEncoder.encode(query, "UTF-8") +
                (center?.let { "&lat=${it.latitude}&lng=${it.longitude}" } ?: "")
        val predictions = get(path)?.getAsJsonArray("predictions") ?: return emptyList()
        return predictions.mapNotNull { place(it.asJsonObject["place_id"].asString) }
    }

    override fun place(id: String): Place? = get(URLEncoder.encode(id, "UTF-8"))?.let {
        SimplePlace(it["id"].asString, it["name"].asString, it["address"]?.asString,
                LatLng(it["lat"].asDouble, it["lng"].asDouble))
    }
}
