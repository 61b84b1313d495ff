/*
 * Analytics hooks for the trip screen; TripPresenter implements each, and the three driver-related
 * ones take whether preferences are expanded.
 */
package com.dorbetix.dorbetix.workflows.ride

interface TripAnalyticCallbacks {
    fun logAboutDriverArrived(prefsExpanded: Boolean)

    fun logCallDriver(prefsExpanded: Boolean)

    fun logCancelDriver(prefsExpanded: Boolean)

    fun logChangeRadioStationPrefsOpen()

    fun logSetTempPrefsOpen()

    fun logToggleQuietTimeOff()

    fun logToggleQuietTimeOn()

    fun logOpenPrefs()

    fun logHidePrefs()
}
