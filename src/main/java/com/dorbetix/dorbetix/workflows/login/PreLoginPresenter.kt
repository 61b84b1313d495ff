/*
 * Backs the pre-login screen: logs analytics clicks and forwards sign-in and join-now to the
 * handler, gating join-now on location access through LocationPermissionHelper.
 */
package com.dorbetix.dorbetix.workflows.login

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey
import io.reactivex.subjects.PublishSubject

class PreLoginPresenter(
        locationModel: LocationModel,
        androidModel: AndroidModel,
        forterModel: ForterModel,
        val analyticsModel: AnalyticsModel,
        handler: PreLoginEvents) : BasePresenter<PreLoginEvents>(handler) {
    
    /**
     * The callback given to the helper calls joinNow again, so the location check runs a second
     * time before joining.
     */
    private val lps = LocationPermissionHelper(locationModel, androidModel, forterModel) {
        joinNow()
    }
    
    val showNoLocationDialog: PublishSubject<String> = lps.showNoLocationDialog

    fun joinNow() {
        // A true result means the helper showed a dialog, so the click is not logged and the
        // handler is not called.
        if (!lps.showDialogWhenNoLocationAccess()) {
            analyticsModel.onClick(PresenterKey.PRE_LOGIN.analyticsName, "sign_up_now")
            handler.onJoinNow()
        }
    }

    fun onBackTapped() {
        analyticsModel.onClick(PresenterKey.PRE_LOGIN.analyticsName, "back_button")
    }

    fun onDialogActionTapped(tag: String) = lps.onDialogActionTapped(tag)

    fun onSignIn() {
        analyticsModel.onClick(PresenterKey.PRE_LOGIN.analyticsName, "sign_in")
        handler.onSignIn()
    }
}
