/*
 * Defines the sign-in contract: login and refreshToken report a Boolean result asynchronously,
 * getAuthToken yields the raw AuthResponse, and isLoggedIn, logout and getCachedUserName answer at
 * once.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.AuthResponse

import io.reactivex.Single

interface AuthModel {
    fun login(userName: String, password: String, enableFpAuth: Boolean): Single<Boolean>
    fun isLoggedIn(): Boolean
    fun getAuthToken(userName: String, password: String): Single<AuthResponse>
    fun logout(): Boolean
    fun refreshToken(): Single<Boolean>
    fun getCachedUserName(): String
}
