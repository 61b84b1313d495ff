package com.dorbetix.model.services.dorbetix.endpoints

/**
 * A customer's home or work address. type and name are "home" or "work"; line2 is optional.
 */
data class SavedAddress(
        val type: String,
        val name: String,
        val line1: String,
        val city: String,
        val state: String,
        val postalCode: String,
        val country: String,
        val line2: String? = null
) {
    /**
     * The address as one line, "street, city, state postal, country", as toSavedAddress reads it,
     * so that it can be looked up again.
     */
    override fun toString(): String {
        val street = if (line2.isNullOrBlank()) line1 else "$line1 $line2"
        return "$street, $city, $state $postalCode, $country"
    }
}
