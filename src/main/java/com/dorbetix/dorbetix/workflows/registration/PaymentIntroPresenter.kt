/*
 * Drives the payment intro screen of registration. On attach it looks up the promo balance and
 * pushes any registration coupon code to the view through code. When the user applies a code, it
 * reports progress and the outcome through status. Both are PublishSubjects, so a view subscribing
 * late misses earlier values. Taps are logged to analytics under the PAYMENT_INTRO name, and
 * continuing hands control to the Events handler.
 */
package com.dorbetix.dorbetix.workflows.registration

import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.ui.custom.DialogStatus
import com.dorbetix.dorbetix.workflows.PresenterKey

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

class PaymentIntroPresenter(
    private val registrationModel: RegistrationModel,
    private val analyticsModel: AnalyticsModel,
    handler: Events
) : BasePresenter<PaymentIntroPresenter.Events>(handler) {

    interface Events {

        fun onNextClick()

        fun saveAndExitIntro()
    }

    val status: PublishSubject<DialogStatus> = PublishSubject.create()
    val code: PublishSubject<String> = PublishSubject.create()

    private var isPromoSuccess = false

    override fun onAttach() {
        super.onAttach()

        // Pre-fill the registration coupon code from the promo balance, if there is one
        addDisposable(registrationModel.getPromoBalance().subscribe({ balance ->
            balance.credits?.let {
                // The first credit whose category equals "registration" ignoring case wins, and a
                // match with a null coupon code sends an empty string. No match, null credits or a
                // failed lookup sends nothing, because the error handler is empty.
                it.find { it.coupon_category?.toLowerCase() == "registration" }?.let {
                    code.onNext(it.coupon_code ?: "")
                }
            }
        }, { }))
    }

    fun applyPromoCode(code: String) {
        analyticsModel.onClick(PresenterKey.PAYMENT_INTRO.analyticsName, "add", "button",
            Pair("promo_code_applied", code))

        // Loading goes out before the request so the view can show progress, and exactly one of
        // Success or Error follows. Only an invalid-code answer is also logged as a system event;
        // a failed request is not logged.
        status.onNext(DialogStatus.Loading)
        addDisposable(registrationModel.addRegistrationPromoCode(code)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.valid)
                    status.onNext(DialogStatus.Success)
                else{
                    status.onNext(DialogStatus.Error)
                    analyticsModel.onEvent(PresenterKey.PAYMENT_INTRO.analyticsName,
                        "command",
                        "system",
                        Pair("promo_code_applied", code))
                }
            },
            { status.onNext(DialogStatus.Error) }))
    }

    fun logPromoClicked() {
        analyticsModel.onClick(PresenterKey.PAYMENT_INTRO.analyticsName, "add_promo_code")
    }

    fun close() = analyticsModel.onClick(PresenterKey.PAYMENT_INTRO.analyticsName, "x_to_close")

    fun onContinue(promoCode: String) {
        analyticsModel.onClick(PresenterKey.PAYMENT_INTRO.analyticsName,
            "continue",
            "button",
            Pair("promo_code_applied", promoCode))
        handler.onNextClick()
    }

    fun cancelPromoDialog() = analyticsModel.onClick(PresenterKey.PAYMENT_INTRO.analyticsName, "x_to_close")

    fun promoSuccess() {
        isPromoSuccess = true
    }
}
