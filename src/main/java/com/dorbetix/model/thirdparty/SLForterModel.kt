/*
 * Forwards app events to the Forter SDK singleton, which is obtained once when the model is built.
 * Most named hooks go through trackActionTap, which sends a ForterAction's enum name as a TAP. The
 * others call trackAction with a TYPING or RATE type and a fixed label, or call trackNavigation
 * with ACCOUNT or PRODUCT. Location and account id pass straight to the SDK.
 */
package com.dorbetix.model.thirdparty

import android.location.Location

import com.forter.mobile.fortersdk.ForterSDK
import com.forter.mobile.fortersdk.interfaces.IForterSDK
import com.forter.mobile.fortersdk.models.ForterAccountIDType
import com.forter.mobile.fortersdk.models.NavigationType
import com.forter.mobile.fortersdk.models.TrackType

class SLForterModel : ForterModel {
    /**
     * Fetched once when the model is built and reused by the tracking calls below.
     */
    private val forter: IForterSDK = ForterSDK.getInstance()

    override fun onLocationChanged(location: Location) {
        forter.onLocationChanged(location)
    }

    override fun setAccountUid(uid: String) {
        forter.setAccountUID(ForterAccountIDType.MERCHANT_ACCOUNT_ID, uid)
    }

    override fun trackAppActive() {
        forter.trackAction(TrackType.APP_ACTIVE)
    }

    override fun trackNavigation(event: ForterNavigation) {
        // Sent under ACCOUNT with the enum name; for example, ForterNavigation.PastTrip gives the
        // label "PastTrip".
        forter.trackNavigation(NavigationType.ACCOUNT, event.toString())
    }

    override fun trackActionTap(event: ForterAction) {
        // The label is the enum name, so renaming a ForterAction constant changes what the SDK
        // receives.
        forter.trackAction(TrackType.TAP, event.toString())
    }

    override fun onAcceptMembershipAgreement() {
        trackActionTap(ForterAction.ACCEPT_MEMBERSHIP)
    }

    override fun onEnableLocation() {
        trackActionTap(ForterAction.ENABLE_LOCATION)
    }

    override fun onSelectSavedAddress() {
        trackActionTap(ForterAction.USE_SAVED_ADDRESS)
    }

    override fun onViewCarDetails() {
        trackActionTap(ForterAction.VIEW_CAR_DETAILS)
    }

    override fun onViewPricingDetails() {
        trackActionTap(ForterAction.VIEW_PRICING_DETAILS)
    }

    override fun onCancelHold() {
        trackActionTap(ForterAction.CANCEL_HOLD)
    }

    override fun onEditScheduledRide() {
        TODO("not implemented")
    }

    override fun onReportDamageTapped() {
        trackActionTap(ForterAction.REPORT_DAMAGE)
    }

    override fun trackDamageReportSubmitted() {
        // Reported as TYPING rather than TAP, with a fixed label instead of a ForterAction.
        forter.trackAction(TrackType.TYPING, "DAMAGE_REPORT_SUBMITTED")
    }

    override fun onDriverDetails() {
        TODO("not implemented")
    }

    override fun onAccountCreated() {
        TODO("not implemented")
    }

    override fun trackNavigateToPinEntry(className: String, methodName: String) {
        // Concatenated with no separator; for example, "PinActivity" and "onCreate" give
        // "PinActivityonCreate".
        forter.trackNavigation(NavigationType.ACCOUNT, className + methodName)
    }

    override fun trackSpecifyAddress() {
        trackActionTap(ForterAction.SPECIFIED_PICKUP)
    }

    override fun trackCancelHoldFeedback() {
        forter.trackAction(TrackType.TYPING, "CANCEL_HOLD_FEEDBACK")
    }

    override fun trackRateTrip() {
        forter.trackAction(TrackType.RATE, "RIDE_RATING")
    }

    override fun onReceiptDetailsTap() {
        trackActionTap(ForterAction.RECEIPT_DETAILS)
    }

    override fun onForgotPassword() {
        trackActionTap(ForterAction.FORGOT_PASSWORD)
    }

    override fun onRidePreference() {
        // Uses PRODUCT instead of the ACCOUNT type used by the other navigation calls.
        forter.trackNavigation(NavigationType.PRODUCT, "PREFERENCE_BAR")
    }
}
