/*
 * Decides which location-access dialog to show and carries out the action the user taps in it.
 * showDialogWhenNoLocationAccess checks the permission and whether device location is on,
 * publishes one action tag on showNoLocationDialog for a subscriber to render, and returns whether
 * a dialog was requested. The subscriber passes the tapped tag back to onDialogActionTapped.
 * Tapping allow requests the permission and records in a preference whether the system will stop
 * asking; that preference later sends the user to the app settings screen instead.
 * onPermissionGranted runs only after a grant made through this helper.
 */
package com.dorbetix.dorbetix.workflows.login

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.thirdparty.ForterModel

import io.reactivex.subjects.PublishSubject

const val PREF_LOCATION_PERMISSION_DONT_ASK = "map_location_permission_dont_ask"

const val DIALOG_PERMISSION_ALLOW = "allow"
const val DIALOG_PERMISSION_ENABLE = "enable"
const val DIALOG_PERMISSION_SETTINGS = "settings"

class LocationPermissionHelper(private val locationModel: LocationModel,
                               private val androidModel: AndroidModel,
                               private val forterModel: ForterModel,
                               private val onPermissionGranted: () -> Unit) {

    /**
     * A PublishSubject keeps no past values, so a tag emitted before anything subscribes is lost.
     */
    val showNoLocationDialog = PublishSubject.create<String>()

    fun showDialogWhenNoLocationAccess(): Boolean {
        val hasLocationPermission = locationModel.hasLocationPermission()
        val locationEnabled = locationModel.isLocationEnabled()
        return if (!hasLocationPermission || !locationEnabled) {
            // A missing permission outranks disabled location. With both missing, the tag is allow
            // or settings, never enable; enable is chosen only when permission is held but
            // location is off.
            val action = if (!hasLocationPermission) {
                if (androidModel.getBooleanPref(PREF_LOCATION_PERMISSION_DONT_ASK, false)) {
                    DIALOG_PERMISSION_SETTINGS
                } else {
                    DIALOG_PERMISSION_ALLOW
                }
            } else {
                DIALOG_PERMISSION_ENABLE
            }
            showNoLocationDialog.onNext(action)
            true
        } else {
            false
        }
    }

    fun onDialogActionTapped(tag: String) {
        when (tag) {
            DIALOG_PERMISSION_ALLOW -> makeLocationRequest()
            DIALOG_PERMISSION_ENABLE -> locationModel.promptToEnableLocationIfNeeded()
            DIALOG_PERMISSION_SETTINGS -> {
                openAndroidSettingsForApp()
            }
        }
    }

    private fun shouldShowLocationRationale(): Boolean {
        return androidModel.shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun openAndroidSettingsForApp() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", androidModel.getPackageName(), null)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        androidModel.startActivity(intent)
    }

    private fun makeLocationRequest() {
        // The preference becomes true only when the request is denied and no rationale is due. Any
        // grant, or a denial where a rationale is still due, writes false, so the next
        // missing-permission dialog goes back to allow.
        androidModel
                .requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe({ granted ->
                    androidModel.putBooleanPref(PREF_LOCATION_PERMISSION_DONT_ASK,
                            !granted && !shouldShowLocationRationale())
                    if (granted) {
                        forterModel.onEnableLocation()
                        onPermissionGranted()
                    }
                }, { err -> Log.e(this::class.simpleName ?: "Anonymous", "Request permission failed") })
    }


}
