/*
 * Holds a nullable flag for whether a registration fee was charged.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RegistrationData (
    val registration_fee_charged: Boolean?
)
