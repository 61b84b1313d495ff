/*
 * Adds no callbacks beyond those inherited from DriveReservationEvents.
 */
package com.dorbetix.dorbetix.workflows.ondemand

interface StartCarEvents : DriveReservationEvents
