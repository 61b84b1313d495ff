/*
 * Relays onboarding taps, gating sign-up behind a location-access check held in
 * LocationPermissionHelper. signUp asks the helper first and calls the handler only when no dialog
 * was shown. Dialog taps and swipes pass straight through.
 */
package com.dorbetix.dorbetix.workflows.onboarding

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.LocationModel
import com.dorbetix.model.thirdparty.ForterModel
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.login.LocationPermissionHelper

import io.reactivex.subjects.PublishSubject

class OnboardingPresenter(locationModel: LocationModel, androidModel: AndroidModel, forterModel: ForterModel, handler: OnboardingEvents): BasePresenter<OnboardingEvents>(handler) {

    /**
     * The helper is given signUp as its callback, so each time it calls back, the same location
     * check runs again.
     */
    val lps = LocationPermissionHelper(locationModel, androidModel, forterModel, ::signUp)
    /**
     * This is the helper's own subject instance, so the view observes the helper's dialog requests
     * directly.
     */
    val showNoLocationDialog: PublishSubject<String> = lps.showNoLocationDialog

    fun signUp() {
        // sign up only when no dialog about missing location access is shown
        if (!lps.showDialogWhenNoLocationAccess()) {
            handler.onSignUp()
        }
    }

    fun onDialogActionTapped(tag : String) = lps.onDialogActionTapped(tag)

    fun onSwipe(screenName: String, direction: String) =
            handler.onSwipe(screenName, direction)
}
