/*
 * Holds a customer record in snake_case fields and turns it into a CustomerProfile, passing most
 * fields through, deriving one flag from the PIN and supplying an empty string for one argument.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.services.system.CustomerProfile

/**
 * detail defaults to null; it, jumio_in_progress and pin_number are the only nullable fields.
 */
data class CustomerInfo(val id: String,
                        val email: String,
                        val first_name: String,
                        val last_name: String,
                        val phone_number: String,
                        val detail: String? = null,
                        val is_jumio_verified: Boolean,
                        val jumio_in_progress: Boolean?,
                        val blocked: Boolean,
                        val phone_number_verified: Boolean,
                        val has_valid_payment_card: Boolean,
                        val last_signed_tos_version: Int,
                        val pin_number: String?,
                        val can_reserve_car: Boolean,
                        val favorite_drivers: List<Int>,
                        val num_of_paid_drives: Int,
                        val personalization: Personalization) {

    fun toCustomerProfile(): CustomerProfile {
        // Arguments are positional, so their order must follow the CustomerProfile constructor.
        // detail, both jumio fields and last_signed_tos_version are dropped. A null, empty or
        // blank pin_number gives false, while "1234" gives true.
        return CustomerProfile(
            id,
            first_name,
            last_name,
            phone_number,
            email,
            "",
            favorite_drivers,
            personalization,
            blocked,
            !pin_number.isNullOrBlank(),
            phone_number_verified,
            has_valid_payment_card,
            can_reserve_car,
            num_of_paid_drives
        )
    }
}
