package com.dorbetix.dorbetix.model

const val REFERRER_ID = "REFERRING_USER"
const val REFERRER_NAME = "customer_name"

const val DRIVE_COMPLETE = "Drive Complete"
const val REGISTRATION_SUCCESS = "Registration Success"
const val AWARD_CREDITS = "Award Credits"

/**
 * Request codes are distinct so that each activity result can be matched to the request that
 * started it.
 */
const val GOOGLE_VISION_REQUEST_CODE = 1000
const val CAMERA_REQUEST_CODE = 2000
const val RATE_APP_REQUEST_CODE = 3000
const val RESTART_REQUEST_CODE = 5000
