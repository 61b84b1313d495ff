/*
 * Runs the driver license screen. The user ticks the authorization box, taps continue, grants
 * camera access if needed, and the license scanner is started. Its result arrives in
 * onActivityResult, the document fields are sent for verification, and success hands control to
 * the handler through licenseSent. View state flows out through subjects for progress, next-button
 * enabling, error text and dialog flags. The selected flag set by onChecked gates onAccept.
 */
package com.dorbetix.dorbetix.workflows.registration.driver

import android.Manifest.permission.CAMERA
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.jumio.nv.NetverifyDocumentData
import com.jumio.nv.NetverifySDK
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.SystemModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.AnalyticsScreenName
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * @description manage events that occur on the Drivers License screen.
 *
 * @property androidModel - providing services for Android framework related tasks.
 * @property analyticsModel - manages analytics for LicenseLandingPresenter events.
 * @property handler - interface used for all event that occur on the Drivers License screen.
 */
class LicenseLandingPresenter (private val customerModel: CustomerModel,
                               private val profile: CustomerProfileService,
                               private val androidModel: AndroidModel,
                               private val analyticsModel: AnalyticsModel,
                               private val systemModel: SystemModel,
                               handler: LicenseLandingEvents,
                               val isLicenseExpired: Boolean = false) : BasePresenter<LicenseLandingEvents>(handler) {

    /**
     * Server error codes that have a local message. Any other code shows the server's own message
     * instead.
     */
    private val errorCodes =
            mapOf("general.error.failedUpdateDetail" to R.string.registration_license_error)

    /**
     * PublishSubjects deliver only to current subscribers, so they suit one-time messages and
     * dialogs. The BehaviorSubjects below replay their latest value to a view that subscribes
     * later.
     */
    val errorMessage: PublishSubject<String> = PublishSubject.create()
    val showRequestPermissionDialog: PublishSubject<Boolean> = PublishSubject.create()
    val showExitDialog: PublishSubject<Boolean> = PublishSubject.create()
    val showProgress: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val enableNextButton: BehaviorSubject<Boolean> = BehaviorSubject.create()

    /**
     * Set only by onChecked; onAccept refuses to continue while it is false.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var selected = false

    /**
     * Only scanner results are handled. A successful result with no data or no scan extra does
     * nothing. Any other result code is just logged, with no change to the UI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == NetverifySDK.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Extract scan result from intent data
                data?.let {
                    if (it.hasExtra(NetverifySDK.EXTRA_SCAN_DATA)) {
                        showProgress.onNext(true)

                        @Suppress("UNCHECKED_CAST")
                        val scanData = it.getParcelableExtra<Parcelable>(NetverifySDK.EXTRA_SCAN_DATA) as NetverifyDocumentData
                        sendLicenseData(scanData)
                    }
                }
            } else {
                val errorMessage = data?.getStringExtra("com.jumio.nv.NetverifySDK.EXTRA_ERROR_MESSAGE")
                val errorCode = data?.getStringExtra("com.jumio.nv.NetverifySDK.EXTRA_ERROR_CODE")
                // For example, code "X" with no message logs "Jumio Error Result (X): ", because
                // missing parts become empty text.
                val errorText = "Jumio Error Result (${errorCode ?: ""}): ${errorMessage ?: ""}"
                Log.e(this::class.simpleName ?: "Anonymous", errorText)
            }
        }
    }

    /**
     * Determines whether a User has checked the terms and conditions box.
     */
    fun onChecked(selected: Boolean) {
        // Checking logs under the checked-screen name and unchecking logs under the landing
        // presenter's analytics name. Both cases then store the flag and mirror it onto the next
        // button.
        if (selected) {
            analyticsModel.onClick(AnalyticsScreenName.DRIVERS_LICENSE_CHECKED.value, "authorize_checkbox", "checkbox")
        } else {
            analyticsModel.onClick(PresenterKey.LICENSE_LANDING.analyticsName, "authorize_checkbox", "checkbox")
        }
        this.selected = selected
        enableNextButton.onNext(selected)
    }

    /**
     * User accepts the terms and conditions
     */
    fun onAccept() {
        // A camera permission check comes before the scanner start, so the scanner starts either
        // at once or after the user grants access.
        if (selected) {
            analyticsModel.onClick(AnalyticsScreenName.DRIVERS_LICENSE_CHECKED.value, "continue")
            checkPermission {
                startJumioVerification()
            }
        } else {
            androidModel.showToast(androidModel.getString(R.string.registration_license_accept_terms))
        }
    }

    /**
     * Close the Drivers License Screen
     */
    fun close(checked: Boolean) {
        // The analytics name follows the checked value passed in by the caller, not the stored
        // selected flag.
        if (checked) {
            analyticsModel.onClick(AnalyticsScreenName.DRIVERS_LICENSE_CHECKED.value, "x_to_close")
        } else {
            analyticsModel.onClick(AnalyticsScreenName.DRIVERS_LICENSE.value, "x_to_close")
        }

        // isLicenseExpired defaults to false, so the exit dialog is shown. In renewal mode the
        // handler's exitLicenseRenewal is called instead, and the interface default for it does
        // nothing.
        if (!isLicenseExpired) {
            showExitDialog.onNext(true)
        } else {
            handler.exitLicenseRenewal()
        }
    }

    /**
     * Opens settings in android settings applications
     */
    fun settings() {
        // Opens this app's details page in system settings so a denied camera permission can be
        // turned on. The flags start it in a fresh task that is kept out of history and recents.
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", androidModel.getPackageName(), null)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_CLEAR_TASK
        androidModel.startActivity(intent)
    }

    /**
     * Sends scanned license data for verification
     */
    private fun sendLicenseData(document: NetverifyDocumentData) {
        // Clears any old error before the request. On failure, progress is hidden, the next button
        // is enabled again and a message is shown. On success only licenseSent is called and
        // progress stays visible.
        errorMessage.onNext("")
        customerModel
                .verifyLicense(
                        document.idNumber,
                        document.subdivision,
                        document.dob,
                        document.expiryDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Action { handler.licenseSent() },
                        Consumer { error ->
                            enableNextButton.onNext(true)
                            showProgress.onNext(false)
                            errorMessage.onNext(verifyErrorToShow(error))
                        })
    }

    /**
     * Picks the error message to show for a failed license verification
     */
    private fun verifyErrorToShow(error: Throwable): String {
        // The message is chosen in order. An RNException whose code is in errorCodes gets the
        // local string, so "general.error.failedUpdateDetail" maps to registration_license_error.
        // An RNException with any other code gets the server's message. One with no code, or any
        // other exception, gets the generic send error.
        if (error is RNException) {
            error.code?.let {
                val errorStringRes = errorCodes[it]
                return if (errorStringRes != null) {
                    // if error code is supported, show specific error
                    androidModel.getString(errorStringRes)
                } else {
                    // else show error message from server
                    error.message
                }
            }
        }

        return androidModel.getString(R.string.registration_send_error)
    }

    /**
     * Check permission to access the cameras feature and invoke the callback once permission is granted.
     */
    private fun checkPermission(callback: () -> Unit = {}) {
        // If the permission is already held the callback runs at once; otherwise the system
        // request decides whether it runs.
        if (!androidModel.checkSelfPermission(CAMERA)) {
            showCameraPermissionRequest(callback)
        } else {
            callback.invoke()
        }
    }

    /**
     * Shows allow camera access pop-up and allows the cameras feature to be enabled
     */
    @SuppressLint("CheckResult")
    private fun showCameraPermissionRequest(callback: () -> Unit = {}) {
        // If granted, the callback starts the scanner. If denied, a flag asks the view to show its
        // permission dialog. If the request itself errors, a camera message is shown and the error
        // is logged.
        androidModel.requestPermission(CAMERA).subscribe({ granted ->
            if (granted) {
                analyticsModel.onClick(AnalyticsScreenName.CAMERA_ACCESS_REQUEST.value, "ok")
                callback.invoke()
            } else {
                // show message that camera is disabled
                analyticsModel.onClick(AnalyticsScreenName.CAMERA_ACCESS_REQUEST.value, "dont_allow")
                showRequestPermissionDialog.onNext(true)
            }
        }, { error ->
            errorMessage.onNext(androidModel.getString(R.string.enable_camera))
            error.log(this::class.simpleName
                    ?: "Anonymous", "request permission failed")

        })
    }

    /**
     * Starts Jumio Verification Screen for scanning License Information
     */
    private fun startJumioVerification() {
        val customerId = profile.customerProfile.customerId

        // When the scanner cannot start on this device, the user gets a toast and the screen stays
        // as it is.
        if (!androidModel.startLicenseVerification(customerId)) {
            androidModel.showToast(androidModel.getString(R.string.device_not_supported))
        }
    }

    /**
     * Opens Eligibility Link to view eligibility requirements
     */
    fun onEligibilityLinkClicked(enabled: Boolean) {
        // Fetches system settings and opens the terms URL with an anchor fragment appended. The
        // subscription is registered through addDisposable, and the click is logged at once
        // without waiting for the fetch.
        val settingsDisposable = systemModel.getSystemSettings().subscribe({
            androidModel.openLink("${it.aboutTermsUrl}/#anchor-2")
        }, {
            it.log(this::class.simpleName ?: "Anonymous", "Couldn't open eligibility details")
        })
        addDisposable(settingsDisposable)
        if (enabled) {
            analyticsModel.onClick(AnalyticsScreenName.DRIVERS_LICENSE_CHECKED.value, "eligibility_requirements", "link")
        } else {
            analyticsModel.onClick(AnalyticsScreenName.DRIVERS_LICENSE.value, "eligibility_requirements", "link")
        }
    }
}

const val SETTINGS_DIALOG = "SETTINGS_DIALOG"
