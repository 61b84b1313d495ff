/*
 * Carries who did the referring, as a nullable string in referredBy.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class Referrer(
        val referredBy: String?
)
