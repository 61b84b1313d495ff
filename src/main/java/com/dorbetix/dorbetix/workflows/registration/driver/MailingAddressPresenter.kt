package com.dorbetix.dorbetix.workflows.registration.driver

import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.services.system.MailingAddress
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * @description a presenter for all events that occur on the Mailing Address Screen.
 *
 * @property handler - an interface for all events that occur on the Mailing Address Screen.
 */
class MailingAddressPresenter(handler: MailingAddressEvents,
                              val registrationModel: RegistrationModel,
                              val analyticsModel: AnalyticsModel,
                              val profile: CustomerProfileService) : BasePresenter<MailingAddressEvents>(handler) {
    /**
     * Replays the latest address to subscribers that attach after it was set.
     */
    val address = BehaviorSubject.create<MailingAddress>()

    override fun onAttach() {
        super.onAttach()
        // Re-seeded from the cached profile on every attach.
        address.onNext(profile.getMailingAddress())
    }

    /**
     * Update Mailing Address with new address information.
     */
    fun onAddressChange(data: MailingAddress) {
        analyticsModel.onClick(PresenterKey.MAILING_ADDRESS.analyticsName, "save")
        // The address is sent in its toString() form, so that format is the request payload.
        registrationModel.setMailingAddress(data.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The cache and subject change only after the server accepts; on failure the
                    // error is just logged and the screen stays open.
                    profile.updateMailingAddress(data)
                    address.onNext(data)
                    handleBack()
                }, {
                    it.log(this::class.simpleName
                            ?: "Anonymous")
                })
    }

    /**
     * Close the Mailing Address Screen
     */
    fun onCloseClicked() {
        analyticsModel.onClick(PresenterKey.MAILING_ADDRESS.analyticsName, "x_to_close")
    }
}
