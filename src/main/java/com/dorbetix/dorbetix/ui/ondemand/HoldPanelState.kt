package com.dorbetix.dorbetix.ui.ondemand

/*
 * The HoldPanelState are used to determine what kind of booking for the current vehicle is available.
 */
enum class HoldPanelState{
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal and compareTo results.
     */
    Unavailable,
    Expired, // was reserved, but time expired
    Reserved, // was reserved, and within the time limit
    PinRequested, // PIN requested - active PIN.
    Booked, // Car is booked and opened.
    Parked, // Car is booked, closed, and parked.
    Other
}
