/*
 * Declares fetching system settings as an RxJava Single, plus app version checks.
 */
package com.dorbetix.model.business

import com.dorbetix.model.services.dorbetix.endpoints.SystemSettings
import io.reactivex.Single

interface SystemModel {
    fun getSystemSettings(): Single<SystemSettings>
    fun checkAppVersion()
    fun isAppVersionValid(): Boolean
}
