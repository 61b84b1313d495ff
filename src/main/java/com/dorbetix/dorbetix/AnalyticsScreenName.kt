package com.dorbetix.dorbetix

/**
 * Analytics screen names for screen states that have no PresenterKey of their own (onboarding
 * pages, ride states, dialogs and checked variants of a screen).
 */
enum class AnalyticsScreenName(val value: String) {
    ONBOARDING_LANDING("00-01-a-onboarding-landing"),
    ONBOARDING_DRIVE("00-01-b-onboarding-drive"),
    ONBOARDING_RIDE("00-01-c-onboarding-ride"),
    ONBOARDING_SCHEDULING("00-01-d-onboarding-scheduling"),
    ONBOARDING_READY("00-01-e-onboarding-ready"),

    DRIVERS_LICENSE("00-m-drivers-license"),
    DRIVERS_LICENSE_CHECKED("00-m-drivers-license-checked"),
    CAMERA_ACCESS_REQUEST("00-m1-camera-access-request"),

    RIDE_INITIAL_SCREEN("03-a-ride-initial"),
    RIDE_NO_DRIVERS("03-a2-no-drivers"),
    RIDE_CANCEL_CANCELLED("03-f-ride-cancelled"),
    RIDE_DRIVER_ON_THE_WAY_PREFS_CLOSED("03-c-driver-on-the-way"),
    RIDE_DRIVER_ON_THE_WAY_PREFS_OPEN("03-c-driver-on-the-way-prefs"),
    RIDE_DRIVER_ARRIVED("03-d-driver-arrived"),
    RIDE_IN_PROGRESS("03-e-ride-in-progress")
}
