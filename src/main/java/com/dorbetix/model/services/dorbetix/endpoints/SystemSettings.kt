/*
 * Holds server-wide settings, such as the terms version and URLs, and passes the region update
 * time string to parseUtc.
 */
package com.dorbetix.model.services.dorbetix.endpoints

import com.dorbetix.model.util.parseUtc

data class SystemSettings(
    val serviceRegionsLastUpdated: String,
    val unlockButtonDisplayDistance: Int,
    val termsOfServiceVersion: Int,
    val aboutTermsUrl: String,
    val scheduledRentalURL: String
){
    /**
     * Parses [serviceRegionsLastUpdated] as a UTC time.
     */
    fun serviceRegionsLastUpdatedSinceEpoch() = parseUtc(serviceRegionsLastUpdated)
}
