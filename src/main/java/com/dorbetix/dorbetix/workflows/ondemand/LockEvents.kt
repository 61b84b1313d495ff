/*
 * Reports a lock attempt's ProgressMessage; command defaults to null and isParked to false.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import com.dorbetix.model.business.CarCommand

interface LockEvents : DriveReservationEvents {
    fun onLockResult(state: ProgressMessage, command: CarCommand? = null, isParked: Boolean = false)
}
