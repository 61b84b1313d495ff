/*
 * Logs each ride-only screen action to analytics under the RIDE_ONLY screen name and then forwards
 * it to the handler. In RegistrationWorkflow those calls become Exit, FinalizeRegistration or
 * RideOnly, and DriveAndRide events.
 */
package com.dorbetix.dorbetix.workflows.registration

import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey

class RideOnlyPresenter(
    private val analyticsModel: AnalyticsModel,
    handler: RideOnlyEvents
) : BasePresenter<RideOnlyEvents>(handler) {

    fun saveAndExit() {
        analyticsModel.onClick(PresenterKey.RIDE_ONLY.analyticsName, "save_and_exit")
        handler.saveAndExit()
    }

    fun signupForRide() {
        analyticsModel.onClick(PresenterKey.RIDE_ONLY.analyticsName, "ride_only")
        handler.signupForRide()
    }

    /**
     * Records the close click without calling the handler.
     */
    fun logClose() {
        analyticsModel.onClick(PresenterKey.RIDE_ONLY.analyticsName, "x_to_close")
    }

    fun gotoLicenseVerification() {
        analyticsModel.onClick(PresenterKey.RIDE_ONLY.analyticsName, "drive_too")
        handler.gotoLicenseVerification()
    }

}
