/*
 * Adds nothing to DriveReservationEvents; serves as a distinct handler type.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface CheckResultsEvents : DriveReservationEvents {
}
