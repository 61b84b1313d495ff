/*
 * Holds a license expiry date string and three nullable check flags.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class LicenseInfo(
    val license_expiry_date: String,
    val is_license_verified: Boolean?,
    val checkr_in_progress: Boolean?,
    val checkr_failed: Boolean?
) {
    /**
     * True only when checkr_in_progress is false and checkr_failed is true; a null in either gives
     * false.
     */
    val checkrFailed: Boolean = ((checkr_in_progress == false) && (checkr_failed == true))
}
