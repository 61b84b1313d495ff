// Part of the stand-in for rxlocation's RxGeoDataClient: the data it answers from.
package com.nicolasmilliard.rxlocation

import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.Locale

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
    override fun freeze(): Place = this
}

/**
 * Places kept in memory, matched word by word, ignoring case.
 */
class PlaceList(val places: MutableList<Place> = mutableListOf()) : PlaceSource {

    override fun search(query: String, bounds: LatLngBounds?): List<Place> {
        val words = query.toLowerCase(Locale.US).split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return places
                .filter { place ->
                    val text = "${place.name} ${place.address ?: ""}".toLowerCase(Locale.US)
                    words.all { text.contains(it) }
                }
                .sortedBy { bounds?.contains(it.latLng) != true }
    }

    override fun place(id: String): Place? = places.firstOrNull { it.id == id }
}
