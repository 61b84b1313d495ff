/*
 * Signs a member in through an Auth0 authentication client, renews tokens and reports login state
 * for AuthModel. Each network call is wrapped in Single.create, and the client's callback turns
 * success or failure into one emitted value. Tokens from the returned Credentials go to
 * CustomerProfileService, which also holds the login flag that isLoggedIn reads and logout clears.
 * After a login emits, the username is cached in the default shared preferences under
 * USER_NAME_KEY, where getCachedUserName reads it.
 */
@file:JvmName("SLAuthModelKt")

package com.dorbetix.model.business

import android.util.Log
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import com.newrelic.agent.android.NewRelic
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.R
import com.dorbetix.model.services.dorbetix.endpoints.AuthResponse
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.retryHandler
import io.reactivex.Single

class SLAuthModel(
        private val customerModel: CustomerModel,
        val androidModel: AndroidModel,
        private val authClient: AuthenticationAPIClient,
        private val profileService: CustomerProfileService
): AuthModel {
    /**
     * Read once at construction; every username write and read in this class goes through this
     * instance.
     */
    private val sharedPreferences = androidModel.getDefaultSharedPreferences()

    override fun login(userName: String, password: String, enableFpAuth: Boolean): Single<Boolean> {
        // Rejected credentials do not error this Single, because onFailure emits false; errors
        // only come from exceptions raised while the request is built or started.
        return Single.create<Boolean> { emitter ->
            authClient.login(userName, password, "rc-proxy")
                    .setAudience("https://api.mobility.example/v1/")
                    .setScope(androidModel.getString(R.string.auth0_scope))
                    .start(object : BaseCallback<Credentials, AuthenticationException> {
                        override fun onSuccess(payload: Credentials?) {
                            // Each token is saved only when present, so a response without a
                            // refresh token leaves whatever profileService already holds
                            // untouched.
                            payload?.accessToken?.let { profileService.updateAuthToken(it) }
                            payload?.refreshToken?.let { profileService.updateRefreshToken(it) }
                            // The profile is stored before success is told, so the checks that
                            // follow a login read this member's profile.
                            customerModel.currentCustomerProfile().ignoreElement().onErrorComplete()
                                    .subscribe { emitter.onSuccess(true) }
                        }

                        override fun onFailure(error: AuthenticationException?) {
                            NewRelic.recordCustomEvent("LoginFailure", mapOf(Pair("errorCode", error?.code),
                                    Pair("description", error?.description)))
                            emitter.onSuccess(false)
                        }
                    })
        }.doAfterSuccess {
            // Runs for false as well as true, so the typed username is cached even after a
            // rejected login.
            sharedPreferences.edit().putString(USER_NAME_KEY, userName).apply()
        }.doOnError {
            // Only reached for errors signalled through the Single, never for credentials rejected
            // in onFailure.
            NewRelic.recordCustomEvent("LoginError", mapOf(Pair("userName", userName),
                    Pair("error", it.message)))
            Log.d(this::class.simpleName ?: "Anonymous", "Unable to login member: ${it.message}")
        }
    }

    /**
     * Repeats the login request but yields the access token; a failed login yields an AuthResponse
     * with an empty token rather than an error.
     */
    override fun getAuthToken(userName: String, password: String): Single<AuthResponse> {
        return Single.create<AuthResponse> { emitter ->
            authClient.login(userName, password, "rc-proxy")
                    .setAudience("https://api.mobility.example/v1/")
                    .setScope(androidModel.getString(R.string.auth0_scope))
                    .start(object : BaseCallback<Credentials, AuthenticationException> {
                        override fun onSuccess(payload: Credentials?) {
                            payload?.accessToken?.let { profileService.updateAuthToken(it) }
                            payload?.refreshToken?.let { profileService.updateRefreshToken(it) }
                            customerModel.getCustomerProfile()
                            // The token is read back from profileService after the updates above,
                            // not taken from payload.
                            emitter.onSuccess(AuthResponse(profileService.getAuthProfile().authToken))
                        }

                        override fun onFailure(error: AuthenticationException?) {
                            NewRelic.recordCustomEvent("LoginFailure", mapOf(Pair("errorCode", error?.code),
                                    Pair("description", error?.description)))
                            emitter.onSuccess(AuthResponse(""))
                        }
                    })
        }.retryWhen {
            // Resubscribing re-runs the whole create block, so each retry sends a fresh login
            // request; only errors reach here, since both callbacks emit a value.
            retryHandler(it, 3, 2)
        }
                .doAfterSuccess {
                    sharedPreferences.edit()
                            .putString(USER_NAME_KEY, userName)
                            .apply()
                }
    }

    override fun isLoggedIn(): Boolean {
        // Reflects the flag held by profileService; this class only clears it, through logout.
        return profileService.loginStatus
    }

    override fun logout(): Boolean {
        profileService.setLoggedOut()
        return true
    }

    override fun refreshToken(): Single<Boolean> {
        return Single.create<Boolean> { emitter ->
            authClient.renewAuth(profileService.getRefreshToken())
                    .start(object : BaseCallback<Credentials, AuthenticationException> {
                        override fun onSuccess(payload: Credentials?) {
                            payload?.accessToken?.let { profileService.updateAuthToken(it) }
                            payload?.refreshToken?.let { profileService.updateRefreshToken(it) }
                            customerModel.getCustomerProfile()
                            emitter.onSuccess(true)
                        }

                        override fun onFailure(error: AuthenticationException?) {
                            when {
                                // Rejected or invalid refresh token: the refresh has failed
                                error?.statusCode == 403 || error?.statusCode == 401 || error?.code == INVALID_GRANT -> {
                                    NewRelic.recordHandledException(error as Exception)
                                    Log.e(this::class.simpleName ?: "Anonymous",
                                            "Error code = ${error?.code}, description = ${error?.description}")
                                    emitter.onSuccess(false)
                                }
                                else -> {
                                    // Other failures count as success unless access was denied: a
                                    // 500 with isAccessDenied false emits true, and so does a null
                                    // error, since null != true.
                                    emitter.onSuccess(error?.isAccessDenied != true)
                                }
                            }
                        }
                    })
        }.retryWhen {
            // Each retry issues a new renewAuth call; the lambda records the count and message it
            // is given as an Authorization event.
            retryHandler(it, 3, 2) { ex, count -> NewRelic.recordCustomEvent("Authorization", "RefreshTokenFailure:", mapOf(Pair("$count", ex.message))) }
        }
    }

    override fun getCachedUserName(): String {
        // Yields an empty string when no username has been cached yet.
        return sharedPreferences.getString(USER_NAME_KEY, "")!!
    }
}

/**
 * Compared with the exception's code so that an invalid refresh grant is handled like a 401 or
 * 403.
 */
const val INVALID_GRANT = "invalid_grant"
const val USER_NAME_KEY = "SHARED_PREFS_CACHED_USERNAME"
