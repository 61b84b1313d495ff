/*
 * Promo code record that defaults to no code and valid set false.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RegistrationPromo(
        val code: String? = null,
        val valid: Boolean = false
)
