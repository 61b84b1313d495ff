/*
 * Room type converters that store a list of integer IDs as one JSON array string and read it back.
 */
package com.dorbetix.model.database.daos

import androidx.room.TypeConverter

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

class ServiceListConverter {
    @TypeConverter
    fun toServiceIdList(input: String): List<Int> {
        // Blank column text gives an empty list instead of being parsed, so "" or "  " never
        // reaches Gson.
        return if (input.isBlank()) {
            emptyList()
        } else {
            Gson().fromJson<List<Int>>(input)
        }
    }

    @TypeConverter
    fun toString(serviceIdList: List<Int>) : String {
        return Gson().toJson(serviceIdList)
    }
}
