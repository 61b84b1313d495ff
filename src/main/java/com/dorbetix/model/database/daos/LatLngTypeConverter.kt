/*
 * Room type converter that stores a list of LatLng points as one JSON text column and parses it
 * back with Gson.
 */
package com.dorbetix.model.database.daos

import androidx.room.TypeConverter
import com.github.salomonbrys.kotson.fromJson
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

class LatLngTypeConverter {
    @TypeConverter
    fun toLatLng(input: String) : List<LatLng> {
        // The kotson reified fromJson keeps the List<LatLng> element type, so items come back as
        // LatLng objects.
        return Gson().fromJson<List<LatLng>>(input)
    }

    @TypeConverter
    fun toString(latLng: List<LatLng>) : String {
        return Gson().toJson(latLng)
    }
}
