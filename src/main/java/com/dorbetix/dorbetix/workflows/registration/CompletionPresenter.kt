/*
 * Fills the last registration screen for the CompletionStatus passed to the constructor and
 * handles its buttons. onAttach picks header, body, image and action label resources for the
 * status and emits them once on fillView. As a BehaviorSubject, fillView still gives that content
 * to a view that subscribes later. The button methods call the handler, or open an email client or
 * dialer through androidModel, and log an analytics click.
 */
package com.dorbetix.dorbetix.workflows.registration

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.subjects.BehaviorSubject

/**
 * status is fixed here, but sendReport and logSubmitClicked take their own status argument, which
 * may differ.
 */
class CompletionPresenter(handler: CompletionEvents, private val androidModel: AndroidModel, private val analyticsModel: AnalyticsModel, private val status: CompletionStatus) : BasePresenter<CompletionEvents>(handler) {

    val fillView: BehaviorSubject<CompletionViewData> = BehaviorSubject.create()

    override fun onAttach() {
        when (status) {
            CompletionStatus.DRIVE_RIDE -> fillView.onNext(CompletionViewData(status,
                R.string.registration_congrats_label,
                R.string.registration_drive_ride_success_label,
                R.string.registration_drive_ride_success_content,
                R.drawable.ic_register_success_both,
                R.string.registration_lets_go
            ))
            // Only this status turns on the extra link and tracks a completed ride registration.
            CompletionStatus.RIDE_ONLY -> {
                fillView.onNext(CompletionViewData(
                    status,
                    R.string.registration_success,
                    R.string.registration_ride_success_label,
                    R.string.registration_ride_success_content,
                    R.drawable.ic_register_ride,
                    R.string.registration_lets_go,
                    showLink = true,
                    linkLabel = R.string.registration_ride_only_drive_button)
                )

                analyticsModel.trackRideRegistrationComplete()
            }
            CompletionStatus.UNDER_REVIEW -> fillView.onNext(CompletionViewData(
                status,
                R.string.registration_application_under_review_header_one,
                R.string.registration_application_under_review_header_two,
                R.string.registration_application_under_review_body_label,
                R.drawable.ic_register_drive_pending,
                R.string.registration_lets_go))
            CompletionStatus.UNABLE_TO_PROCESS -> fillView.onNext(CompletionViewData(
                status,
                R.string.registration_unable_to_process_label,
                R.string.registration_unable_to_process_header_two,
                R.string.registration_unable_to_process_content,
                R.drawable.ic_register_drive_problem,
                R.string.registration_return_to_home_screen_button_text))
        }
    }

    /**
     * RIDE_ONLY continues into drive signup, and every other status opens an email asking for a
     * driving report. The when returns the analytics event name after its action has run.
     */
    fun sendReport(status: CompletionStatus) {
        val event = when (status) {
            CompletionStatus.RIDE_ONLY -> {
                handler.completeDriveSignup()
                "complete_drive_sign_up"
            }
            else -> {
                val emailAddress = androidModel.getString(R.string.account_email_address)
                val subject = androidModel.getString(R.string.registration_request_driving_report_email_subject)
                val body = androidModel.getString(R.string.registration_request_driving_report_email_body)

                androidModel.launchEmailClient(emailAddress, subject, body)
                "view_driving_record"
            }
        }

        analyticsModel.onClick(status.analyticsName, event)
    }

    /**
     * Uses the same address, subject and body as the report email in sendReport, and always logs
     * under UNABLE_TO_PROCESS.
     */
    fun contactSupport() {
        val emailAddress = androidModel.getString(R.string.account_email_address)
        val subject = androidModel.getString(R.string.registration_request_driving_report_email_subject)
        val body = androidModel.getString(R.string.registration_request_driving_report_email_body)

        analyticsModel.onClick(CompletionStatus.UNABLE_TO_PROCESS.analyticsName,
            "email_support", "link")
        androidModel.launchEmailClient(emailAddress, subject, body)
    }

    fun callSupport() {
        analyticsModel.onClick(CompletionStatus.UNABLE_TO_PROCESS.analyticsName,
            "call_support", "link")
        androidModel.call(androidModel.getString(R.string.member_support_number))
    }

    /**
     * The screen name is logged exactly as the caller passes it.
     */
    fun logCloseClicked(screenName: String) {
        analyticsModel.onClick(screenName, "x_to_close")
    }

    /**
     * This when expression covers all four statuses with no else, so a new status will not compile
     * here until it is mapped. Only UNABLE_TO_PROCESS logs "return_to_home".
     */
    fun logSubmitClicked(status: CompletionStatus) {
        val event = when (status) {
            CompletionStatus.DRIVE_RIDE -> "lets_do_this"
            CompletionStatus.RIDE_ONLY -> "lets_do_this"
            CompletionStatus.UNABLE_TO_PROCESS -> "return_to_home"
            CompletionStatus.UNDER_REVIEW -> "lets_do_this"
        }

        analyticsModel.onClick(status.analyticsName, event)
    }
}
