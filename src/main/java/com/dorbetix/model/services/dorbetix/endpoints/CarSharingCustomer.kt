/*
 * Customer with a required id and an optional license that callers must null-check.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class CarSharingCustomer(
    val id: String,
    val license: LicenseInfo?
)
