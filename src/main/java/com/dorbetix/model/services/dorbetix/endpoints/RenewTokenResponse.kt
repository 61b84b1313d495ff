/*
 * Holds a single auth_token string decoded from a response.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class RenewTokenResponse(
    val auth_token: String
)
