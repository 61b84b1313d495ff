/*
 * Lets Room keep a list of PaymentDisplay in one column by writing it as JSON text and parsing it
 * back.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import androidx.room.TypeConverter
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

class PaymentDisplayConverter {
    @TypeConverter
    fun toString(paymentDisplay: List<PaymentDisplay>): String {
        return Gson().toJson(paymentDisplay)
    }

    @TypeConverter
    fun toPaymentDisplay(input: String): List<PaymentDisplay> {
        val gson = Gson()
        // Kotson's reified fromJson passes the full generic list type to Gson, so elements come
        // back as PaymentDisplay objects.
        return gson.fromJson<List<PaymentDisplay>>(input)
    }
}
