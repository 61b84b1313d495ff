/*
 * Declares the analytics operations that event sources call: generic taps and events, account,
 * unlock and ride events, Facebook and Tune tracking, raw postEvent, and the shared cache that
 * CachedValue pairs resolve against. Default arguments make a tap's object type button and an
 * event's actor user.
 */
package com.dorbetix.model.business.analytics

import android.os.Bundle
import com.dorbetix.model.database.daos.DriveCar

interface AnalyticsModel {
    fun onClick(screenName: String, screenObjectName: String, screenObjectType: String = "button", vararg extra: Pair<String, Any?>)
    fun onClickField(screenName: String, screenObjectType : String, vararg extra: Pair<String, Any?>)
    fun onEvent(screenName: String, eventType: String, actor: String = "user", vararg extra: Pair<String, Any?>)
    fun onEventNoScreenName(event: String, vararg extra: Pair<String, Any?>)
    fun onDoorUnlocked(car: DriveCar?)
    fun onCreateAccount()
    fun onLogin()
    fun onRideRequested(etaInMinutes: Int?, fareEst: Int?, car: DriveCar, tripId: String)
    fun trackTuneEvent(event: String)
    fun trackFbEvent(event: String, params: Bundle? = null)
    fun trackRideRegistrationComplete()
    fun trackDriveRegistrationComplete()
    fun postEvent(vararg data: Pair<String, Any?>)
    val cache : AnalyticsCache
}
