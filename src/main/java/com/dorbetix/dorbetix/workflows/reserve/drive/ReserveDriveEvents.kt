/*
 * Empty handler interface that ReserveDrivePresenter takes as its handler type.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

interface ReserveDriveEvents
