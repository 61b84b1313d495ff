/*
 * Pairs optional customer registration data with optional registration fee details.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RegistrationInfo (
    val customer_registration_data: RegistrationData?,
    val registration_fee_details: FeeDetails?
)
