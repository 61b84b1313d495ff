/*
 * Callback through which the unlock step reports its progress result.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface UnlockEvents : DriveReservationEvents {
    fun onUnlockResult(state: ProgressMessage)
}
