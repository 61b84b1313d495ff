/*
 * Two cases RideScheduleView uses to choose its unavailable-ride text and schedule visibility.
 */
package com.dorbetix.dorbetix.ui.main.ride

enum class NotAvailableReason {
    Schedule,
    NoDrivers
}
