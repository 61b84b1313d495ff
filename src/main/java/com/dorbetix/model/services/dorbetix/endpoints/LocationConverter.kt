/*
 * Lets Room store a Location as a JSON string and rebuild it; each direction creates a new Gson
 * instance on every call.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import androidx.room.TypeConverter
import com.github.salomonbrys.kotson.isWildcard
import com.github.salomonbrys.kotson.removeTypeWildcards
import com.dorbetix.model.business.removeTypeWildcards
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType

class LocationConverter {

    @TypeConverter
    fun toLocation(input: String): Location {
        val typeToken = object : TypeToken<Location>() {}
        with (typeToken.type) {
            // Parses with the raw type when the token's type is a parameterized wildcard type,
            // otherwise with the type returned by removeTypeWildcards.
            return Gson().fromJson(input, if (this is ParameterizedType && isWildcard()) rawType else removeTypeWildcards())
        }
    }

    @TypeConverter
    fun toString(location: Location) = Gson().toJson(location)!!

}
