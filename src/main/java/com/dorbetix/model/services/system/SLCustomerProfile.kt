/*
 * Keeps the signed-in member's tokens, profile fields, registration and eligibility flags,
 * fingerprint credentials, onboarding flags and review-prompt state in one private
 * SharedPreferences file, behind the CustomerProfileService methods. Writes use apply(), so the
 * in-memory values change at once and reach disk in the background. The customer id is copied into
 * the RNHeaderInfoCache at construction, on profile update and on logout, so the cache follows the
 * stored profile. Several checks, such as isFirstRun, the FTUE checks, isNewVersion and
 * isPromptWithinWindow, read and also write, so each call changes what a later call returns.
 */
package com.dorbetix.model.services.system

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.dorbetix.model.business.DriveEligibilityStatus
import com.dorbetix.model.services.dorbetix.clients.RNHeaderInfoCache
import com.dorbetix.model.services.dorbetix.clients.setCustomerId
import com.dorbetix.model.services.dorbetix.endpoints.Personalization
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * [CustomerProfileService] backed by SharedPreferences.
 */
class SLCustomerProfile(
    context: Context,
    private val headerCache: RNHeaderInfoCache
) : CustomerProfileService {

    /**
     * Holds the per-member keys used by this class; its name equals PREF_FILE below.
     */
    private val prefs = context.getSharedPreferences("member_auth_profile", Context.MODE_PRIVATE)
    /**
     * App-wide default preferences, read in this class only for the "TOS version" key in
     * isCurrentAgreementUpToDate.
     */
    private val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)

    init {
        /**
         * Set the customerId from prefs.
         *
         * Will be set to 0 if it does not exist in prefs since there could be a user without a profile
         * at this point.
         */
        val customerId = prefs.getString("customer_id", "0")
        headerCache.setCustomerId(customerId)
    }

    override fun updateAuthToken(authToken: String) {
        prefs.edit().putString("auth_token", authToken).apply()
    }

    override fun updateRefreshToken(token: String) {
        prefs.edit().putString("refresh_token", token).apply()
    }

    override fun updateCustomerProfile(customerProfile: CustomerProfile) {
        // One editor writes every field, so a single apply() stores them together; favorites and
        // personalization become JSON strings that customerProfile parses back.
        val gson = Gson()
        prefs.edit()
            .putString("member_fn", customerProfile.firstName)
            .putString("member_ln", customerProfile.lastName)
            .putString("member_pn", customerProfile.prefName)
            .putString("customer_id", customerProfile.customerId)
            .putString("member_phone", customerProfile.phone)
            .putString("favorite_drivers", gson.toJson(customerProfile.favorites))
            .putString("member_personalization", gson.toJson(customerProfile.personalization))
            .putString("email", customerProfile.email)
            .putBoolean("member_has_pin", customerProfile.hasPin)
            .putBoolean("member_verified_phone", customerProfile.phoneVerified)
            .putBoolean("member_valid_payment", customerProfile.validPayment)
            .putBoolean("member_car_reserve", customerProfile.canReserve)
            .putInt("paid_drives", customerProfile.numberOfDrives)
            .apply()
        // Runs after the edit, so the header cache gets the same id that was just stored.
        headerCache.setCustomerId(customerProfile.customerId)
    }

    override fun getAuthProfile(): AuthProfile {
        // An empty string means no token is stored; loginStatus tests only whether the key exists,
        // so a stored empty token still counts as logged in.
        val bearerToken = prefs.getString("auth_token", "")
        return AuthProfile(bearerToken)
    }

    /**
     * @return String used as a refresh token
     */
    override fun getRefreshToken(): String {
        return prefs.getString("refresh_token", "")
    }

    /**
     * Built from prefs on every read; missing keys give empty strings, false flags, an empty
     * favorites list, a default Personalization and -1 paid drives.
     */
    override val customerProfile: CustomerProfile get() {
        val gson = Gson()
        val customerId = prefs.getString("customer_id", "")
        val memberFN = prefs.getString("member_fn", "")
        val memberLN = prefs.getString("member_ln", "")
        val memberPhone = prefs.getString("member_phone", "")
        val memberPN = prefs.getString("member_pn", "")
        // kotson's reified fromJson keeps the List<Int> element type; the "[]" default parses to
        // an empty list.
        val favoriteDrivers = gson.fromJson<List<Int>>(prefs.getString("favorite_drivers", "[]"))
        // The default is the JSON of a new Personalization, so a missing key parses back to a
        // default instance.
        val memberPersonal = gson.fromJson<Personalization>(
            prefs.getString("member_personalization", gson.toJson(Personalization()))
        )
        val memberEmail = prefs.getString("email", "")
        val registrationState = prefs.getString("registration_state", AccountState.START.name)
        // The blocked flag is not stored by updateCustomerProfile; it is true only when
        // registration_state holds BLOCKED. valueOf throws IllegalArgumentException for a stored
        // name that matches no AccountState constant.
        val isCardBlocked = AccountState.valueOf(registrationState) == AccountState.BLOCKED
        val memberHasPin = prefs.getBoolean("member_has_pin", false)
        val memberVerifiedPhone = prefs.getBoolean("member_verified_phone", false)
        val memberValidPayment = prefs.getBoolean("member_valid_payment", false)
        val memberCarReserve = prefs.getBoolean("member_car_reserve", false)
        // -1 marks a count that was never stored, which is distinct from zero drives.
        val paidDrives = prefs.getInt("paid_drives", -1)

        // Arguments are positional, so their order must match the CustomerProfile constructor.
        // Email comes before prefName here, unlike the order of the writes.
        return CustomerProfile(
            customerId, memberFN, memberLN, memberPhone,
            memberEmail, memberPN, favoriteDrivers, memberPersonal,
            isCardBlocked, memberHasPin, memberVerifiedPhone, memberValidPayment,
            memberCarReserve, paidDrives
        )
    }

    override fun hasCustomerProfile(): Boolean {
        // Needs the id plus at least one name. For example, member_ln with customer_id is enough.
        // setLoggedOut removes all three keys, so this is false after logout.
        return (prefs.contains("member_fn") || prefs.contains("member_ln")) && prefs.contains("customer_id")
    }

    override val loginStatus: Boolean get() {
        // Cleared by removeAuthToken and setLoggedOut.
        return prefs.contains("auth_token")
    }

    override fun hasRegisteredForRide(): Boolean {
        return prefs.getBoolean("can_ride", false)
    }

    override val driveStatus: DriveEligibilityStatus get() {
        // NOT_SCANNED is the default when nothing is stored; valueOf throws if the stored name is
        // unknown.
        val driveStatus = prefs.getString("can_ride_drive", DriveEligibilityStatus.NOT_SCANNED.name)
        return DriveEligibilityStatus.valueOf(driveStatus)
    }

    override fun updateProductRegistrations(driveStatus: DriveEligibilityStatus, rideStatus: Boolean) {
        prefs.edit().putString("can_ride_drive", driveStatus.name)
            .putBoolean("can_ride", rideStatus)
            .apply()
    }

    override fun setLoggedOut() {
        // Clears the session, identity, registration, fingerprint, card, address, agreement and
        // account-item keys in one apply. Keys not listed, such as email, member_pn, has_license,
        // first_run and the FTUE flags, stay in the file.
        prefs.edit()
            .remove("auth_token")
            .remove("refresh_token")
            .remove("customer_id")
            .remove("member_fn")
            .remove("member_ln")
            .remove("member_phone")
            .remove("member_has_pin")
            .remove("member_verified_phone")
            .remove("member_valid_payment")
            .remove("registration_state")
            .remove("can_ride_drive")
            .remove("can_ride")
            .remove("drive_count")
            .remove("member_personalization")
            .remove("favorite_drivers")
            .remove("finger_print_auth")
            .remove("pin_fp_auth")
            .remove("password_fp_auth")
            .remove("permission_dialog")
            .remove("cc_digit")
            .remove("card_type")
            .remove("mailing_address_line_1")
            .remove("mailing_address_line_2")
            .remove("mailing_address_city")
            .remove("mailing_address_state")
            .remove("mailing_address_zip")
            .remove("agreement_version")
            .remove("fees_accepted")
            .remove("update_payment")
            .remove("payment_invalid")
            .remove("update_license")
            .apply()
        // "0" is the same value init puts in the cache when no id is stored.
        headerCache.setCustomerId("0")
    }

    override val accountState: AccountState get() {
        // START is the default, so a fresh install or a logged-out user reads as START.
        val state = prefs.getString("registration_state", AccountState.START.name)
        return AccountState.valueOf(state)
    }

    override fun updateAccountState(state: AccountState) {
        prefs.edit().putString("registration_state", state.name).apply()
    }

    override fun setFingerprintUserPermission(isValid: Boolean) {
        prefs.edit().putBoolean("finger_print_auth", isValid).apply()
        // Turning permission off also blanks the stored password and PIN, in a second edit that
        // runs after the flag is written.
        if (!isValid) {
            prefs.edit().putString("password_fp_auth", "")
                .putString("pin_fp_auth", "")
                .apply()
        }
    }

    override fun getFingerprintUserPermission(): Boolean {
        return prefs.getBoolean("finger_print_auth", false)
    }

    override fun getDrivePagination(): Pair<Int, Int> {
        // The pair is (drive_count, current_page); each part is -1 when never stored.
        return Pair(prefs.getInt("drive_count", -1), prefs.getInt("current_page", -1))
    }

    override fun updateDrivePagination(count: Int, currentPage: Int) {
        prefs.edit()
            .putInt("drive_count", count)
            .putInt("current_page", currentPage)
            .apply()
    }

    override fun storePassword(password: String) {
        // Two separate applies. storePin does the same in one editor, and either credential turns
        // finger_print_auth on.
        prefs.edit().putString("password_fp_auth", password).apply()
        prefs.edit().putBoolean("finger_print_auth", true).apply()
    }

    override fun retrievePassword(): String {
        return prefs.getString("password_fp_auth", "")
    }

    override fun storePin(pin: String) {
        prefs.edit().putString("pin_fp_auth", pin).putBoolean("finger_print_auth", true).apply()
    }

    override fun retrievePin(): String {
        return prefs.getString("pin_fp_auth", "")
    }

    override val email: String get() {
        return prefs.getString("email", "")
    }

    override val phone: String get() {
        return prefs.getString("member_phone", "")
    }

    override fun canShowFingerprintEnable(): Boolean {
        // Defaults to true, so the dialog may show until setFingerprintDialogShown stores false;
        // logout removes the key and restores the default.
        return prefs.getBoolean("permission_dialog", true)
    }

    override fun setFingerprintDialogShown() {
        prefs.edit().putBoolean("permission_dialog", false).apply()
    }

    override fun updateAgreementVersion(version: Int) {
        prefs.edit().putInt("agreement_version", version).apply()
    }

    override val agreementVersion: Int get() {
        return prefs.getInt("agreement_version", -1)
    }

    override fun isCurrentAgreementUpToDate(): Boolean {
        // Both sides default to -1, so when neither version is stored this returns true.
        return defaultPrefs.getInt("TOS version", -1) == agreementVersion
    }

    override fun updateMailingAddress(address: MailingAddress) {
        prefs.edit()
            .putString("mailing_address_line_1", address.line1)
            .putString("mailing_address_line_2", address.line2)
            .putString("mailing_address_city", address.city)
            .putString("mailing_address_state", address.state)
            .putString("mailing_address_zip", address.zip)
            .apply()
    }

    /**
     * Each missing part comes back as an empty string.
     */
    override fun getMailingAddress(): MailingAddress {
        val address1 = prefs.getString("mailing_address_line_1", "")
        val address2 = prefs.getString("mailing_address_line_2", "")
        val city = prefs.getString("mailing_address_city", "")
        val state = prefs.getString("mailing_address_state", "")
        val zip = prefs.getString("mailing_address_zip", "")
        return MailingAddress(address1, address2, city, state, zip)
    }

    override fun updateAcceptedFees(accepted: Boolean) {
        prefs.edit().putBoolean("fees_accepted", accepted).apply()
    }

    override fun hasAcceptedFees(): Boolean {
        return prefs.getBoolean("fees_accepted", false)
    }

    /**
     * Unlike setLoggedOut, this keeps the refresh token and the profile.
     */
    override fun removeAuthToken() {
        prefs.edit()
            .remove("auth_token")
            .apply()
    }

    /**
     * A pending reset re-arms all four FTUE show flags and consumes itself. If the user is still
     * logged in, it sets first_run true and returns false, so the first call after logout returns
     * true and clears the flag. Without a reset, a missing first_run key is treated as a new
     * install.
     */
    override fun isFirstRun(): Boolean {
        return if (prefs.getBoolean("reset_onboarding", false)) {
            prefs.edit()
                .putBoolean("show_drive_ftue", true)
                .putBoolean("show_drive_ua_ftue", true)
                .putBoolean("show_ride_ftue", true)
                .putBoolean("show_ride_ua_ftue", true)
                .putBoolean("reset_onboarding", false)
                .apply()

            // User is still logged in
            if (prefs.contains("auth_token")) {
                // Mark the first run flag so a later logout is treated as a first run
                prefs.edit().putBoolean("first_run", true).apply()
                false
            } else true // User is the first run
        } else {
            when {
                prefs.getBoolean("first_run", false) -> {
                    // No auth_token means the user has logged out
                    val userLoggedOut = !prefs.contains("auth_token")

                    if (userLoggedOut) {
                        // Clear the flag once the user has logged out
                        prefs.edit().putBoolean("first_run", false).apply()
                    }

                    // First run only if the user has logged out
                    userLoggedOut
                }
                // The key is written on the first pass, so later calls fall to else and return
                // false unless a reset or the first_run flag applies. setLoggedOut does not remove
                // first_run.
                !prefs.contains("first_run") -> {
                    prefs.edit().putBoolean("first_run", false).apply()
                    // If customer profile does not exist, this likely means the first run was never run
                    !hasCustomerProfile()
                }
                else -> false
            }
        }
    }

    /**
     * Takes effect on the next isFirstRun call, which consumes the flag.
     */
    override fun resetOnBoarding() {
        prefs.edit()
            .putBoolean("reset_onboarding", true)
            .apply()
    }

    override fun isLicenseExpired(): Boolean {
        return prefs.getBoolean("update_license", false)
    }

    override fun isPaymentExpired(): Boolean {
        return prefs.getBoolean("update_payment", false)
    }

    override fun isPaymentInvalid(): Boolean {
        return prefs.getBoolean("payment_invalid", false)
    }

    // Payment expiry, license expiry, payment failure
    override fun setAccountItemExpired(tag: String, expired: Boolean) {
        // The tag is used as the key itself. For example, passing "update_payment" sets what
        // isPaymentExpired reads.
        prefs.edit().putBoolean(tag, expired).apply()
    }

    override fun setAccountItemInvalid(tag: String, invalid: Boolean) {
        // Same write as setAccountItemExpired; passing "payment_invalid" sets what
        // isPaymentInvalid reads.
        prefs.edit().putBoolean(tag, invalid).apply()
    }

    override fun saveFCMToken(token: String?) {
        // SharedPreferences treats a null string as a remove, so a null token deletes the key and
        // fcmToken returns the empty default.
        prefs.edit().putString("fcm_token", token).apply()
    }

    override val fcmToken: String get() {
        return prefs.getString("fcm_token", "")
    }

    override fun hasDriverLicense(): Boolean {
        return prefs.getBoolean("has_license", false)
    }

    override fun updateDriverLicense(hasLicense: Boolean) {
        prefs.edit().putBoolean("has_license", hasLicense).apply()
    }

    override fun hasSeenRideFtue(): Boolean {
        // Returns false, meaning the FTUE is unseen, in two cases. One is a reset-armed
        // show_ride_ftue, which is consumed here. The other is the first call with a profile,
        // which creates ride_ftue as true so later calls return true. Without a profile it returns
        // false and writes nothing.
        return if (prefs.getBoolean("show_ride_ftue", false)) {
            prefs.edit().putBoolean("show_ride_ftue", false).apply()
            false
        } else {
            if (hasCustomerProfile()) {
                if (!prefs.contains("ride_ftue")) {
                    prefs.edit()
                        .putBoolean("ride_ftue", true).apply()
                    false
                } else {
                    prefs.getBoolean("ride_ftue", true)
                }
            } else false
        }
    }

    override fun hasSeenUARideFtue(): Boolean {
        // Same one-shot pattern as hasSeenRideFtue, without the profile check.
        return if (prefs.getBoolean("show_ride_ua_ftue", false)) {
            prefs.edit().putBoolean("show_ride_ua_ftue", false).apply()
            false
        } else {
            if (!prefs.contains("unauthorized_ride_ftue")) {
                prefs.edit()
                    .putBoolean("unauthorized_ride_ftue", true).apply()
                false
            } else {
                prefs.getBoolean("unauthorized_ride_ftue", true)
            }
        }
    }

    override val customerId: String get() {
        return prefs.getString("customer_id", "")
    }

    override fun setPinCreated() {
        prefs.edit()
            .putBoolean("member_has_pin", true)
            .apply()
    }

    override fun hasSeenDriveFtue(): Boolean {
        // Same pattern for drive: the armed show flag or a missing drive_ftue key gives false
        // once.
        return if (prefs.getBoolean("show_drive_ftue", false)) {
            prefs.edit().putBoolean("show_drive_ftue", false).apply()
            false
        } else {
            if (!prefs.contains("drive_ftue")) {
                prefs.edit()
                    .putBoolean("drive_ftue", true).apply()
                false
            } else {
                prefs.getBoolean("drive_ftue", true)
            }
        }
    }

    override fun hasSeenUADriveFtue(): Boolean {
        // Same pattern for the unauthorized drive FTUE.
        return if (prefs.getBoolean("show_drive_ua_ftue", false)) {
            prefs.edit().putBoolean("show_drive_ua_ftue", false).apply()
            false
        } else {
            if (!prefs.contains("unauthorized_drive_ftue")) {
                prefs.edit()
                    .putBoolean("unauthorized_drive_ftue", true).apply()
                false
            } else {
                prefs.getBoolean("unauthorized_drive_ftue", true)
            }
        }
    }

    override fun getAndIncrementMaxStarRatingCount(): Int {
        // Seeds the counter at 0, so the first call returns 1 and the second returns 2.
        if (!prefs.contains("max_star_review_count")) {
            prefs.edit().putInt("max_star_review_count", 0).apply()
        }

        val currentCount = prefs.getInt("max_star_review_count", 0) + 1
        prefs.edit().putInt("max_star_review_count", currentCount).apply()
        return currentCount
    }

    override fun hasReviewedApp(): Boolean {
        // Tests only whether the key exists, not its value.
        return prefs.contains("has_rated_app")
    }

    override fun setHasReviewedApp() {
        prefs.edit().putBoolean("has_rated_app", true).apply()
    }

    override fun isNewVersion(currentVersion: Int): Boolean {
        return prefs.let {
            // The first call stores the version and returns true. After that, stored 5 and current
            // 6 gives true and stores 6; current 6 again gives false. A lower version is also
            // stored, so a following higher one counts as new.
            if (it.contains("previous_version")) {
                val previousVersion = it.getInt("previous_version", currentVersion)
                it.edit().putInt("previous_version", currentVersion).apply()
                currentVersion > previousVersion
            } else {
                it.edit().putInt("previous_version", currentVersion).apply()
                true
            }
        }
    }

    /**
     * The first call stores the current time and returns false. Later calls return true while
     * fewer than 30 whole days have passed, and leave the stored time alone. At 30 days or more
     * they reset the time to now and return false, which starts a new window.
     */
    override fun isPromptWithinWindow(): Boolean {

        // The date right now
        val now = Date()

        // If there is no stored date, then store the current one in prefs
        if (!prefs.contains("lastReviewPromptDate")) {
            prefs.edit().putLong("lastReviewPromptDate", now.time).apply()

            // False as there is no current date set in prefs
            return false
        } else {

            // If there is a date set, then lets get it out of prefs
            val prevDate = Date(prefs.getLong("lastReviewPromptDate", now.time)).time

            val diff = now.time - prevDate // Get the difference from the then data to now
            // TimeUnit.convert truncates, so 29 days and 23 hours gives 29 and still counts as
            // inside the window. A negative diff also gives a count below 30.
            val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) // Convert it to days so we can know if this is 30+ days

            return if (days < 30) {
                true // The current date is inside the range so its valid. Ex An hour from now is valid no matter what
            } else {
                // Otherwise store the current date into prefs
                prefs.edit().putLong("lastReviewPromptDate", now.time).apply()
                false
            }
        }
    }
}

/**
 * The file name and every key value below are stored on the device, so changing a string orphans
 * data already saved under the old key.
 */
const val PREF_FILE = "member_auth_profile"
/**
 * The address keys are written together by updateMailingAddress and removed together on logout.
 */
const val ADDRESS_LINE_1 = "mailing_address_line_1"
const val ADDRESS_LINE_2 = "mailing_address_line_2"
const val ADDRESS_STATE = "mailing_address_state"
const val ADDRESS_ZIP = "mailing_address_zip"
const val ADDRESS_CITY = "mailing_address_city"
const val CUSTOMER_ID = "customer_id"
const val CUSTOMER_PN = "member_pn"

const val CUSTOMER_PHONE = "member_phone"
const val CUSTOMER_EMAIL = "email"
const val CUSTOMER_FN = "member_fn"
const val CUSTOMER_LN = "member_ln"
/**
 * Constant names and stored values differ in places, for example CUSTOMER_DRIVE is
 * "can_ride_drive". Keep the values exactly as they are.
 */
const val CUSTOMER_CAN_RESERVE = "member_car_reserve"
const val CUSTOMER_RIDE = "can_ride"
const val CUSTOMER_DRIVE = "can_ride_drive"
const val CUSTOMER_VERIFIED_PHONE = "member_verified_phone"
const val CUSTOMER_VALID_PAYMENT = "member_valid_payment"
const val CUSTOMER_HAS_PIN = "member_has_pin"
const val CUSTOMER_PAID_DRIVES = "paid_drives"
/**
 * Turned on by storePassword and storePin, and turned off through setFingerprintUserPermission.
 */
const val FP_AUTH = "finger_print_auth"
const val CUSTOMER_PIN = "pin_fp_auth"
const val CUSTOMER_PASSWORD = "password_fp_auth"
const val CARD_FOUR_DIGIT = "cc_digit"
const val CARD_TYPE = "card_type"
const val PAYMENT_EXPIRED = "update_payment"
const val PAYMENT_INVALID = "payment_invalid"
const val HAS_RATED_APP = "has_rated_app"
const val FCM_TOKEN = "fcm_token"
const val AGREEMENT_VERSION = "agreement_version"
const val FEES_ACCEPTED = "fees_accepted"
/**
 * getDrivePagination returns this key as the count; logout removes it but leaves current_page.
 */
const val DRIVE_TAKEN = "drive_count"
const val REG_STATE = "registration_state"
/**
 * isFirstRun sets this true while the user is logged in after a reset, so the next check after
 * logout reports a first run.
 */
const val FIRST_RUN = "first_run"
const val HAS_LICENSE = "has_license"
const val LICENSE_EXPIRED = "update_license"
const val MAX_STAR_REVIEW_COUNT = "max_star_review_count"
/**
 * This value is camelCase, unlike the other keys. Renaming it loses the stored prompt time.
 */
const val LAST_REVIEW_PROMPT_TIME = "lastReviewPromptDate"
const val DRIVE_PAGE = "current_page"
const val CUSTOMER_PREFERENCES = "member_personalization"
const val RESET_ONBOARDING = "reset_onboarding"
const val REFRESH_TOKEN = "refresh_token"
const val AUTH_TOKEN = "auth_token"
const val CUSTOMER_FAVORITE = "favorite_drivers"

const val PREVIOUS_VERSION_KEY = "previous_version"

/**
 * One-shot flags armed by isFirstRun after resetOnBoarding and consumed by the matching hasSeen
 * FTUE checks.
 */
const val SHOW_RIDE_FTUE = "show_ride_ftue"
const val SHOW_DRIVE_FTUE = "show_drive_ftue"

const val SHOW_RIDE_UA_FTUE = "show_ride_ua_ftue"
const val SHOW_DRIVE_UA_FTUE = "show_drive_ua_ftue"

/**
 * These are written true on the first check, and their presence is what marks the FTUE as seen.
 */
const val HAS_SEEN_RIDE_FTUE = "ride_ftue"
const val HAS_SEEN_DRIVE_FTUE = "drive_ftue"

const val HAS_SEEN_UA_RIDE_FTUE = "unauthorized_ride_ftue"
const val HAS_SEEN_UA_DRIVE_FTUE = "unauthorized_drive_ftue"

/**
 * Stores false once the fingerprint enable dialog has been shown; a missing key reads as true.
 */
const val CAN_SHOW_FP_ENABLE = "permission_dialog"

/**
 * A count of days, not a preference key. Thirty days is 30 × 86,400,000 = 2,592,000,000 ms when
 * compared with a millisecond time.
 */
const val ALLOWED_PROMPT_WINDOWS_DAYS = 30
