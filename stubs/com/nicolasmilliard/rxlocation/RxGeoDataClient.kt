// Stand-in for com.nicolasmilliard.rxlocation.RxGeoDataClient (rxlocation, not served): place
// autocomplete and lookup by id, answered from RxGeoDataClient.source.
package com.nicolasmilliard.rxlocation

import android.content.Context
import com.google.android.gms.location.places.AutocompletePrediction
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse
import com.google.android.gms.location.places.PlaceBufferResponse
import com.google.android.gms.maps.model.LatLngBounds
import io.reactivex.Single

@Suppress("UNUSED_PARAMETER")
class RxGeoDataClient(context: Context, options: Any?) {

    /**
     * Places whose name or address holds every word of [query]; those inside [bounds] come first.
     * The filter is not used.
     */
    fun getAutocompletePredictions(query: String, bounds: LatLngBounds?, filter: Any?): Single<AutocompletePredictionBufferResponse> =
            Single.fromCallable {
                AutocompletePredictionBufferResponse(source.search(query, bounds).map { AutocompletePrediction(it.id) })
            }

    /**
     * The known places among [placeIds], in the order asked.
     */
    fun getPlaceById(vararg placeIds: String): Single<PlaceBufferResponse> =
            Single.fromCallable { PlaceBufferResponse(placeIds.mapNotNull { source.place(it) }) }

    companion object {
        /**
         * Where the places come from; set another [PlaceSource] to answer from other data.
         */
        @JvmStatic
        var source: PlaceSource = ServerPlaces()
    }
}
