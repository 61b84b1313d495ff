package com.dorbetix.dorbetix.workflows.main.newmap

/**
 * Private to this file, so only code here can use the outage banner tag.
 */
private const val BANNER_TAG_OUTAGE = "com.dorbetix.dorbetix.BANNER_TAG.OUTAGE"

const val STATE_SPLASH_HIDDEN = "splashHidden"

const val FEATURE_RESERVE = "RESERVE_MOBILE"

const val DIALOG_PERMISSION_ALLOW = "allow"
const val DIALOG_PERMISSION_ENABLE = "enable"
const val DIALOG_PERMISSION_SETTINGS = "settings"
