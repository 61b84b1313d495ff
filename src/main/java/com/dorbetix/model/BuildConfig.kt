package com.dorbetix.model

/**
 * Build constants of the model library, as its own build generates them.
 */
object BuildConfig {
    const val DEBUG = false
    const val LIBRARY_PACKAGE_NAME = "com.dorbetix.model"
    @Deprecated("APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME")
    const val APPLICATION_ID = "com.dorbetix.model"
    const val BUILD_TYPE = "release"
    const val FLAVOR = ""
    const val VERSION_CODE = 30001320
    const val VERSION_NAME = "3.1.32"

    // Fields from default config.
    /**
     * Per-minute price, in dollars, while driving, used until pricing has been fetched.
     */
    const val DEFAULT_DRIVE_PRICE = 0.41
    /**
     * Per-minute price, in dollars, while parked, used until pricing has been fetched.
     */
    const val DEFAULT_PARK_PRICE = 0.15
}
