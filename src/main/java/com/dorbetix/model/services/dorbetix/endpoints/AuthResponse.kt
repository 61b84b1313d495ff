/*
 * Holds the token that AuthService's customer authentication call returns.
 */
package com.dorbetix.model.services.dorbetix.endpoints

data class AuthResponse(val authToken: String)
