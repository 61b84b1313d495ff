package com.dorbetix.dorbetix.workflows.profile

/**
 * These tags are both emitted on infoDialog and matched in the dialog lookups, so they must stay
 * distinct.
 */
internal const val RESET_PASSWORD = "reset_password"
internal const val RESET_PIN = "reset_pin"
