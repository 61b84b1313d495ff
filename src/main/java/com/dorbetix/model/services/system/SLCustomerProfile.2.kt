package com.dorbetix.model.services.system

/**
 * The file name and every key value below are stored on the device, so changing a string orphans
 * data already saved under the old key.
 */
const val PREF_FILE = "member_auth_profile"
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
const val DRIVE_TAKEN = "drive_count"
const val REG_STATE = "registration_state"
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

const val SHOW_RIDE_FTUE = "show_ride_ftue"
const val SHOW_DRIVE_FTUE = "show_drive_ftue"

const val SHOW_RIDE_UA_FTUE = "show_ride_ua_ftue"
const val SHOW_DRIVE_UA_FTUE = "show_drive_ua_ftue"

const val HAS_SEEN_RIDE_FTUE = "ride_ftue"
const val HAS_SEEN_DRIVE_FTUE = "drive_ftue"

const val HAS_SEEN_UA_RIDE_FTUE = "unauthorized_ride_ftue"
const val HAS_SEEN_UA_DRIVE_FTUE = "unauthorized_drive_ftue"

const val CAN_SHOW_FP_ENABLE = "permission_dialog"

/**
 * A count of days, not a preference key. Thirty days is 30 × 86,400,000 = 2,592,000,000 ms when
 * compared with a millisecond time.
 */
const val ALLOWED_PROMPT_WINDOWS_DAYS = 30
