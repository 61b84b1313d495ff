/*
 * Declares the tracking hooks the app calls: location updates, the account id, screen navigation,
 * taps on a ForterAction, and named user actions that an implementation can map onto those generic
 * events.
 */
package com.dorbetix.model.thirdparty

import android.location.Location

interface ForterModel {
    fun onLocationChanged(location: Location)

    fun trackAppActive()

    fun trackNavigation(event: ForterNavigation)

    fun trackActionTap(event: ForterAction)

    fun onAcceptMembershipAgreement()

    fun onEnableLocation()

    fun onSelectSavedAddress()

    fun onViewCarDetails()

    fun onViewPricingDetails()

    fun onCancelHold()

    fun onReportDamageTapped()

    fun onEditScheduledRide()

    fun trackDamageReportSubmitted()

    fun setAccountUid(uid: String)

    fun onDriverDetails()

    fun onAccountCreated()

    fun trackNavigateToPinEntry(className: String, methodName: String)

    fun trackSpecifyAddress()

    fun trackCancelHoldFeedback()

    fun trackRateTrip()

    fun onReceiptDetailsTap()

    fun onForgotPassword()

    fun onRidePreference()
}
