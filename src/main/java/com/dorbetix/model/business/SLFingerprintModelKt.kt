package com.dorbetix.model.business

const val ANDROID_KEY_STORE = "AndroidKeyStore"
const val FP_AUTH_KEY = "fp_auth"
/**
 * Only these two keys select a stored secret; other keys are ignored by the fingerprint model.
 */
const val FP_LOGIN_KEY = "fp_login"
const val FP_DRIVE_PIN_KEY = "fp_pin"
