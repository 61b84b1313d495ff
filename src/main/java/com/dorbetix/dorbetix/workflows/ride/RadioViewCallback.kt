/*
 * Declares the radio view's user actions, each of which the presenter turns into an analytics
 * event.
 */
package com.dorbetix.dorbetix.workflows.ride

interface RadioViewCallback {
    fun onClose()

    fun onStationSelected()

    fun onSetYourStation()

    fun scrollListOfStations()
}
