/*
 * Backs the ride-only summary screen. On attach it reads the promo balance and publishes the first
 * credit on signupPromo, and its buttons log a click before telling the handler, which in
 * RegistrationWorkflow moves on to COMPLETE or DRIVE.
 */
package com.dorbetix.dorbetix.workflows.registration

import com.dorbetix.model.business.RegistrationModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.services.dorbetix.endpoints.Promotion
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.subjects.BehaviorSubject

class RideOnlySummaryPresenter(
    handler: SummaryEvents,
    private val registrationModel: RegistrationModel,
    private val analyticsModel: AnalyticsModel
) : BasePresenter<SummaryEvents>(handler) {

    val signupPromo = BehaviorSubject.create<Promotion>()

    override fun onAttach() {
        registrationModel.getPromoBalance()
            .subscribe({
                val promotions = it.credits

                // Null or empty credits emit nothing, so signupPromo keeps whatever it held
                // before, if anything.
                if (!promotions.isNullOrEmpty()) {
                    // Only the first credit in server order is shown.
                    signupPromo.onNext(promotions[0])
                }
            }, {
                log(it, this::class.simpleName ?: "Anonymous", "Ger Promo Balance failed.")
            })
            .let { addDisposable(it) }
    }

    /**
     * In RegistrationWorkflow this sends Complete, which moves SUMMARY to COMPLETE.
     */
    fun onContinue() {
        analyticsModel.onClick(ProductSummary.RIDE_ONLY.getAnalyticsName(), "got_it")
        handler.signupComplete()
    }

    /**
     * In RegistrationWorkflow this sends DriveAndRide, which hands off to driver registration.
     */
    fun onLinkClicked() {
        analyticsModel.onClick(ProductSummary.RIDE_ONLY.getAnalyticsName(), "continue_drive_sign_up")
        handler.completeDriveSignup()
    }

    /**
     * Records the close click without calling the handler.
     */
    fun closeSummary() {
        analyticsModel.onClick(ProductSummary.RIDE_ONLY.getAnalyticsName(), "x_to_close")
    }
}
