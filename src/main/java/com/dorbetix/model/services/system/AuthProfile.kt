/*
 * Holds the auth token that the profile service's getAuthProfile returns.
 */
package com.dorbetix.model.services.system

data class AuthProfile(
    val authToken: String
)
