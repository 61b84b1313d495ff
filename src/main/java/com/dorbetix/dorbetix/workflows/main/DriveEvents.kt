/*
 * Callbacks DrivePresenter raises to route account updates (license, payment, terms, PIN), list
 * taps, rental progress, login and registration.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.database.daos.DriveCar

interface DriveEvents {
    fun createMissingPin()
    fun onUnlock()
    fun updateLicense()
    fun updatePayment()
    fun updateTOS()
    fun onListClicked(car: DriveCar)
    fun startDriveResWorkflow()
    fun onCreatingRental()
    fun onLoginClick()
    fun onCompleteRegistration()
}
