/*
 * Drives the membership agreement screen: each user action logs an analytics click, then either
 * calls the event handler or pushes a value onto a subject. Accepting sends the agreement with
 * retries, then loads the customer profile, raising showProgress before the request and lowering
 * it after success or failure. Dialog requests go out on showDialog as short string codes.
 */
package com.dorbetix.dorbetix.workflows.registration

import android.annotation.SuppressLint
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.SystemModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.util.log
import com.dorbetix.model.util.retryHandler
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.PresenterKey.MEMBERSHIP_AGREEMENT
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import io.reactivex.android.schedulers.AndroidSchedulers

class MembershipAgreementPresenter(
    handler: AgreementEvents,
    systemModel: SystemModel,
    val registrationModel: RegistrationModel,
    private val analyticsModel: AnalyticsModel,
    private val customerModel: CustomerModel,
    val isAgreementUpdate: Boolean = false
) : BasePresenter<AgreementEvents>(handler) {
    /**
     * Built once at construction; maps the system settings to their aboutTermsUrl.
     */
    val agreementUrl: Single<String> = systemModel.getSystemSettings().map { it.aboutTermsUrl }

    /**
     * A PublishSubject only reaches current subscribers, so a code emitted before a subscription
     * is lost.
     */
    val showDialog = PublishSubject.create<String>()

    val showProgress = PublishSubject.create<Boolean>()

    /**
     * Always returns true, so back presses are consumed here, even when onCloseClicked does
     * nothing.
     */
    override fun handleBack(): Boolean {
        onCloseClicked()
        return true
    }

    /**
     * The Disposable returned by subscribe is not kept, so the lint check is suppressed.
     */
    @SuppressLint("CheckResult")
    fun onAccept() {
        showProgress.onNext(true)
        analyticsModel.onClick(MEMBERSHIP_AGREEMENT.analyticsName, "i_agree")
        // The profile fetch starts only after the acceptance completes; callbacks run on the main
        // thread.
        registrationModel.acceptAgreement()
            .retryWhen { retryHandler(it, 2, 1) }
            .andThen(customerModel.currentCustomerProfile())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { showProgress.onNext(false) }
            .subscribe(
                { handler.onAgreed() },
                {
                    // Reached once retries are exhausted or the profile fetch fails; emits "1" and
                    // logs.
                    showDialog.onNext("1")
                    log(it, this::class.simpleName ?: "Anonymous", "can't send accept TOS to RN")
                })
    }

    fun onCloseClicked() {
        // During an agreement update, closing is ignored: no analytics click and no dialog.
        if (!isAgreementUpdate) {
            analyticsModel.onClick(MEMBERSHIP_AGREEMENT.analyticsName, "x_to_close")
            showDialog.onNext("0")
        }
    }

    fun acceptMemberAgreement() = analyticsModel.onClick(MEMBERSHIP_AGREEMENT.analyticsName, "agree_checkbox", "checkbox")

    fun saveAndExit() {
        handler.saveAndExit()
        analyticsModel.onClick(MEMBERSHIP_AGREEMENT.analyticsName, "exit_sign_up")
    }

    fun onReturnToAgreement() {
        analyticsModel.onClick(MEMBERSHIP_AGREEMENT.analyticsName, "back_to_agreement")
    }
}
