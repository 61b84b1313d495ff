/*
 * Loads the registration fee, the first promo credit, and the customer's name and mailing address
 * when attached, and pushes them into subjects the view observes. Each user action records a click
 * in analytics, adding the promo code pair once a credit has set promoCode. Continue also runs
 * signup: the customer profile is fetched, registration is paid only when fees are not yet
 * accepted, and then the handler is told signup is complete. A failure hides progress, and one
 * backend error code still completes signup.
 */
package com.dorbetix.dorbetix.workflows.registration

import androidx.annotation.VisibleForTesting

import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.dorbetix.clients.RNException
import com.dorbetix.model.services.dorbetix.endpoints.Promotion
import com.dorbetix.model.services.system.CustomerProfileService
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.text.DecimalFormat

/**
 * Key of the promo code pair attached to click analytics events.
 */
const val CODE_APPLIED = "promo_code_applied"

class SummaryPresenter(
        handler: SummaryEvents,
        private val registrationModel: RegistrationModel,
        private val profile: CustomerProfileService,
        private val customerModel: CustomerModel,
        private val analyticsModel: AnalyticsModel) : BasePresenter<SummaryEvents>(handler) {

    /**
     * Set only from the first promo credit in onAttach; until that load succeeds it stays null and
     * clicks are tracked without the promo pair.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var promoCode: String? = null
    /**
     * BehaviorSubject replays the latest promo to a view that subscribes after the load finishes.
     */
    val signupPromo: BehaviorSubject<Promotion> = BehaviorSubject.create<Promotion>()
    val address: BehaviorSubject<String> = BehaviorSubject.create<String>()
    /**
     * PublishSubject, so a late subscriber misses earlier values; true is sent when signup starts,
     * and false only on failure.
     */
    val showProgress: PublishSubject<Boolean> = PublishSubject.create<Boolean>()
    /** The server's registration fee (its registration info's "$x.yy"), replayed to the view. */
    val registrationFee: BehaviorSubject<Double> = BehaviorSubject.create<Double>()

    /**
     * Always gives two decimals and at least one integer digit, using the default locale's
     * separators; e.g. 5.0 becomes "5.00" and 0.5 becomes "0.50".
     */
    private val df = DecimalFormat().apply {
        minimumIntegerDigits = 1
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    fun formatDouble(value: Double): String = df.format(value)

    override fun onAttach() {
        // Strips "$" and parses, so "$19.99" becomes 19.99; a missing field throws through !! and
        // goes to the error callback, which logs it and emits no fee.
        addDisposable(customerModel.getRegistrationFee()
                .map { it.registration_fee_details!!.registration_fee!!.replace("$", "").toDouble() }
                .subscribe(registrationFee::onNext) { log(it, this::class.simpleName ?: "Anonymous", "Get registration fee failed.") })
        addDisposable(registrationModel.getPromoBalance()
                .subscribe({ response ->
                    response.credits?.let { credit ->
                        if (credit.isNotEmpty()) {
                            // Only the first credit is used; any further credits are ignored.
                            promoCode = credit.first().coupon_code
                            signupPromo.onNext(credit[0])
                        }
                    }
                },{ error ->
                    log(error, this::class.simpleName ?: "Anonymous", "Ger Promo Balance failed.")
                }))

        // The profile is the receiver for the name, and the mailing address follows it on a new
        // line.
        profile.customerProfile.run {
            address.onNext(this.customerFullName() + "\n" + profile.getMailingAddress().text)
        }
    }

    fun onContinue() {
        val code = promoCode
        if (code != null) {
            analyticsModel.onClick(ProductSummary.DRIVE.getAnalyticsName(), "confirm_my_payment", "button", CODE_APPLIED to code)
        } else {
            analyticsModel.onClick(ProductSummary.DRIVE.getAnalyticsName(), "confirm_my_payment")
        }
        analyticsModel.trackDriveRegistrationComplete()
        driveSignup()
    }


    fun onLinkClicked() {
        editMailingAddress()
    }

    private fun driveSignup() {
        showProgress.onNext(true)
        customerModel.currentCustomerProfile()
                .flatMapCompletable {
                    // Checked when the profile emits, so payment is skipped if fees are already
                    // accepted.
                    if(profile.hasAcceptedFees()) {
                        Completable.complete()
                    } else {
                        registrationModel.payRegistration()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Progress is not turned off on success.
                    handler.signupComplete()
                }, {
                    showProgress.onNext(false)
                    // The backend reports an already registered customer; treat it as a completed signup
                    if (it is RNException &&
                            it.code == "customer.error.customRegistered") {
                        // Fees are recorded as accepted before completing.
                        profile.updateAcceptedFees(true)
                        handler.signupComplete()
                    }
                    // Every failure is logged, including the one handled above.
                    log(it, this::class.simpleName ?: "Anonymous")
                })
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun editMailingAddress() {
        val code = promoCode
        if (code != null) {
            analyticsModel.onClick(ProductSummary.DRIVE.getAnalyticsName(), "edit_my_address", "button", CODE_APPLIED to code)
        } else {
            analyticsModel.onClick(ProductSummary.DRIVE.getAnalyticsName(), "edit_my_address")
        }
        handler.editMailingAddress()
    }

    /**
     * Only records analytics; closing the view is not done here.
     */
    fun closeSummary() {
        val code = promoCode
        if (code != null) {
            analyticsModel.onClick(ProductSummary.DRIVE.getAnalyticsName(), "x_to_close", "button", CODE_APPLIED to code)
        } else {
            analyticsModel.onClick(ProductSummary.DRIVE.getAnalyticsName(), "x_to_close")
        }
    }

    fun onInfoClicked() {
        val code = promoCode
        if (code != null) {
            analyticsModel.onClick(ProductSummary.DRIVE.getAnalyticsName(), "key_card_info", "button", CODE_APPLIED to code)
        } else {
            analyticsModel.onClick(ProductSummary.DRIVE.getAnalyticsName(), "key_card_info")
        }
    }
}
