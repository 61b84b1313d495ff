/*
 * Declares the one action the driver details view reports: closing it.
 */
package com.dorbetix.dorbetix.workflows.ride

interface DriverDetailsViewCallback {

    fun onClose()
}
