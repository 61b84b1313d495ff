/*
 * Contract for the stored customer account: identity, tokens, credentials, onboarding and tutorial
 * flags, eligibility and pagination. Values are read through properties and getters and changed
 * through update and set methods. Most readers have a matching writer, such as accountState with
 * updateAccountState, getRefreshToken with updateRefreshToken, and retrievePin with storePin. The
 * interface fixes no call order and no storage.
 */
package com.dorbetix.model.services.system

import com.dorbetix.model.business.DriveEligibilityStatus

interface CustomerProfileService {

    fun hasCustomerProfile(): Boolean
    fun getFingerprintUserPermission(): Boolean

    fun getAuthProfile(): AuthProfile
    fun saveFCMToken(token: String?)

    fun getAndIncrementMaxStarRatingCount(): Int
    fun canShowFingerprintEnable(): Boolean
    fun setFingerprintDialogShown()
    fun setFingerprintUserPermission(isValid: Boolean)
    /**
     * Read-only here. Replace it through updateCustomerProfile.
     */
    val customerProfile: CustomerProfile
    fun updateCustomerProfile(customerProfile: CustomerProfile)
    /**
     * Sets drive and ride status together. driveStatus and hasRegisteredForRide read them back.
     */
    fun updateProductRegistrations(driveStatus :DriveEligibilityStatus, rideStatus: Boolean)

    val customerId: String
    val phone: String
    val email: String

    val driveStatus : DriveEligibilityStatus

    val loginStatus: Boolean
    // Start AccountStatus Section
    val accountState: AccountState
    val agreementVersion : Int
    fun isCurrentAgreementUpToDate() : Boolean
    fun isPromptWithinWindow() : Boolean

    // Start DriverLicenseAuth
    fun hasDriverLicense() : Boolean
    fun isLicenseExpired() : Boolean

    fun isNewVersion(currentVersion : Int) : Boolean

    // Start StripeAuth
    fun isPaymentExpired() : Boolean
    fun isPaymentInvalid() : Boolean
    /**
     * The tag string selects which account item the flag applies to. Its accepted values are not
     * defined here.
     */
    fun setAccountItemExpired(tag: String, expired: Boolean)
    fun setAccountItemInvalid(tag: String, invalid: Boolean)
    fun updateAccountState(state:AccountState)
    fun updateAgreementVersion(version : Int)
    fun updateDriverLicense(hasLicense: Boolean)


    // Start UserAccountInfoAuth
    fun storePassword(password: String)
    fun retrievePassword(): String

    fun storePin(pin: String)
    fun retrievePin(): String

    fun isFirstRun(): Boolean
    fun setLoggedOut()

    /**
     * Returns a MailingAddress object, whereas CustomerProfile keeps its mailing address as a
     * nullable String.
     */
    fun getMailingAddress() : MailingAddress

    fun updateMailingAddress(address : MailingAddress)

    fun setPinCreated()

    fun resetOnBoarding()
    fun hasAcceptedFees(): Boolean
    fun updateAcceptedFees(accepted: Boolean)

    fun hasRegisteredForRide() : Boolean


    fun hasSeenRideFtue() : Boolean
    fun hasSeenDriveFtue() : Boolean
    fun hasSeenUARideFtue() : Boolean
    fun hasSeenUADriveFtue() : Boolean

    val fcmToken: String

    fun updateRefreshToken(token: String)
    fun getRefreshToken(): String
    fun updateAuthToken(authToken:String)

    /**
     * Returns two Ints. Its writer is updateDrivePagination, which takes count and currentPage.
     */
    fun getDrivePagination(): Pair<Int,Int>
    fun updateDrivePagination(count:Int,currentPage:Int)

    fun removeAuthToken()

    fun hasReviewedApp(): Boolean
    fun setHasReviewedApp()
}
