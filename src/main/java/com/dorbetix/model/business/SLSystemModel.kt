/*
 * Holds two pieces of server-backed app state: whether this app version is still accepted, and the
 * system settings. checkAppVersion sends the version code and stores the server's answer as a
 * boolean preference, which isAppVersionValid reads later. The settings Single is built once per
 * instance. Every successful delivery writes the terms-of-service version into the default shared
 * preferences.
 */
package com.dorbetix.model.business

import android.util.Log
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.services.dorbetix.endpoints.AppVersionRequest
import com.dorbetix.model.services.dorbetix.endpoints.SystemService
import com.dorbetix.model.services.dorbetix.endpoints.SystemSettings
import com.dorbetix.model.util.cacheButRetryOnError
import io.reactivex.Single

private const val APP_VERSION_VALID = "app_version_valid"
const val TOS_VERSION = "TOS version"

/**
 * Implements [SystemModel] with service calls to DorbeTix
 */
class SLSystemModel constructor(
        appVersionCode: Int,
        private val android: AndroidModel,
        private val service: SystemService
) : SystemModel {

    /**
     * Built once from the version code, so 42 is sent as "42".
     */
    private val appVersionRequest = AppVersionRequest(appVersionCode.toString())
    /**
     * doAfterSuccess sits after the caching step, so the preference write runs for every
     * subscriber that receives settings, not only the first fetch.
     */
    private val systemSettings: Single<SystemSettings> =
            service.getSystemSettings()
                    .cacheButRetryOnError()
                    .doAfterSuccess { android.getDefaultSharedPreferences().edit().putInt(TOS_VERSION, it.termsOfServiceVersion).apply() }

    /**
     * The default is true, so the app counts as valid until a check stores false.
     */
    override fun isAppVersionValid(): Boolean = android.getBooleanPref(APP_VERSION_VALID, true)

    /**
     * checks the current appVersion and persists the data.
     */
    override fun checkAppVersion() {
        service.isAppVersionValid(appVersionRequest).subscribe(
                { response ->
                    response.valid?.also {
                        // A response with a null valid field writes nothing, so the stored value
                        // stays as it was.
                        android.putBooleanPref(APP_VERSION_VALID, it)
                        Log.i(this::class.simpleName ?: "Anonymous", "app valid $it")
                    } ?: Log.w(this::class.simpleName ?: "Anonymous", "app valid missing")
                },
                {
                    // A failed request leaves the stored flag unchanged.
                    Log.w(this::class.simpleName ?: "Anonymous", "couldn't check app valid", it)
                })
    }

    /**
     * Retrieves [SystemSettings].
     */
    override fun getSystemSettings(): Single<SystemSettings> = systemSettings

}
