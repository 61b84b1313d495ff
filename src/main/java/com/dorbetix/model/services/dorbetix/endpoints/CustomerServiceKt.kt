@file:JvmName("CustomerServiceKt")

package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.database.daos.Address

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Always gives two decimals and drops a leading zero: 0.5 gives ".50", 3.456 gives "3.46".
 * Locale.US keeps "." as the separator.
 */
internal fun Double.formatDecimal(): String {
    return DecimalFormat("#.00", DecimalFormatSymbols(Locale.US)).format(this)
}

////////////// SAVED ADDRESSES /////////////////
fun Address.toSavedAddress(): SavedAddress {
    // Parts are "street, city, state postal, country"
    val parts = address?.split(", ")
            ?: listOf("", "", "", "")
    // Needs at least three parts, or this throws.
    val country = parts[parts.lastIndex]
    val statePostal = parts[parts.lastIndex - 1].split(" ")
    val state1 = statePostal.first()
    val postal1 = statePostal.last()
    val city1 = parts[parts.lastIndex - 2]
    val street = parts.first()
    val name1 = this.name ?: street
    val type1 = this.type.toLowerCase()

    return SavedAddress(type1, name1, street, city1, state1, postal1, country)
}
