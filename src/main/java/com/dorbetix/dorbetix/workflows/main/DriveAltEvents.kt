/*
 * Callbacks a handler implements so DriveAltPresenter can route car holds, info taps, filter taps,
 * login and registration.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.database.daos.DriveCar

interface DriveAltEvents {
    fun onCarHold(car: DriveCar)
    fun onCompleteRegistration()
    fun onDriveAltDismiss()
    fun onFilterClicked()
    fun onInfoClick(car: DriveCar)
    fun onLoginClick()
}
