/*
 * Runs the driver sign-up flow as a state machine whose states are the license, PIN, agreement,
 * summary, mailing address and completion steps, moved by marker event objects. Entering a state,
 * or taking the summary-to-address transition, starts the matching presenter, which getPresenter
 * builds lazily once and reuses. start() jumps to the first unfinished step using the customer
 * profile, and later callbacks from the presenters fire the next events. The completion status is
 * kept across save and restore in a Bundle, and it must be set before Complete is fired because
 * the confirmation presenter reads it only once, when it is created.
 */
package com.dorbetix.dorbetix.workflows.registration.driver

import android.os.Bundle
import android.util.Log
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.business.DriveEligibilityStatus
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.DriversLicenseVerified
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.registration.AgreementEvents
import com.dorbetix.dorbetix.workflows.registration.CompletionEvents
import com.dorbetix.dorbetix.workflows.registration.CompletionPresenter
import com.dorbetix.dorbetix.workflows.registration.CompletionStatus
import com.dorbetix.dorbetix.workflows.registration.MembershipAgreementPresenter
import com.dorbetix.dorbetix.workflows.registration.SummaryEvents
import com.dorbetix.dorbetix.workflows.registration.SummaryPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

private const val STATE_STATUS = "STATUS"

class DriverRegistrationWorkflow constructor(
    override val provider: ModelProvider
) : BaseWorkflow(),
    LicenseLandingEvents,
    PinCreationEvents,
    SummaryEvents,
    MailingAddressEvents,
    AgreementEvents,
    CompletionEvents {

    /**
     * Stays RIDE_ONLY unless start() sees a failed eligibility check, signupComplete maps the
     * final drive status, or a saved value is restored.
     */
    private var status: CompletionStatus = CompletionStatus.RIDE_ONLY

    private val licenseLandingPresenter: LicenseLandingPresenter by lazy {
        LicenseLandingPresenter(
            provider.customerModel(),
            provider.customerProfile(),
            provider.androidModel(),
            provider.analyticsModel(),
            provider.systemModel(),
            this
        )
    }

    private val pinCreationPresenter: PinCreationPresenter by lazy {
        PinCreationPresenter(
            provider.customerModel(),
            provider.androidModel(),
            provider.analyticsModel(),
            this
        )
    }

    private val summaryPresenter: SummaryPresenter by lazy {
        SummaryPresenter(
            this,
            provider.registrationModel(),
            provider.customerProfile(),
            provider.customerModel(),
            provider.analyticsModel()
        )
    }

    private val mailingAddressPresenter: MailingAddressPresenter by lazy {
        MailingAddressPresenter(
            this,
            provider.registrationModel(),
            provider.analyticsModel(),
            provider.customerProfile()
        )
    }

    private val agreementPresenter: MembershipAgreementPresenter by lazy {
        MembershipAgreementPresenter(
            this,
            provider.systemModel(),
            provider.registrationModel(),
            provider.analyticsModel(),
            provider.customerModel()
        )
    }

    // The completion status is captured when the presenter is first created
    private val confirmation: CompletionPresenter by lazy {
        CompletionPresenter(this, provider.androidModel(), provider.analyticsModel(), status)
    }

    /**
     * The initial state LICENSE_LANDING has no entry action, so start() opens the license
     * presenter itself. Undo goes to FINISH from the license, PIN and completion states, but from
     * ADDRESS it goes back to SUMMARY.
     */
    override val stateMachine: StateMachine<State> = StateMachine(
        this::class.simpleName ?: "Anonymous",
        State.LICENSE_LANDING,
        transition(State.LICENSE_LANDING, Undo::class, State.FINISH),
        transition(State.LICENSE_LANDING, CreatePin::class, State.CREATE_PIN),
        transition(State.LICENSE_LANDING, Agree::class, State.AGREEMENT),
        transition(State.LICENSE_LANDING, Summary::class, State.SUMMARY),
        transition(State.LICENSE_LANDING, Complete::class, State.COMPLETE),
        transition(State.CREATE_PIN, Agree::class, State.AGREEMENT),
        transition(State.CREATE_PIN, Summary::class, State.SUMMARY),
        transition(State.AGREEMENT, Summary::class, State.SUMMARY),
        doAction(transition(State.SUMMARY, EditAddress::class, State.ADDRESS)) {
            // The address screen is opened by this transition action rather than by onEntry, so
            // the Undo action below only has to pop this one presenter.
            startPresenter(PresenterKey.MAILING_ADDRESS)
        },
        doAction(transition(State.ADDRESS, Undo::class, State.SUMMARY)) {
            // Removes the mailing address presenter pushed when SUMMARY moved to ADDRESS.
            popPresenter()
        },
        transition(State.SUMMARY, Complete::class, State.COMPLETE),
        transition(State.COMPLETE, Exit::class, State.FINISH),
        transition(State.CREATE_PIN, Undo::class, State.FINISH),
        transition(State.COMPLETE, Undo::class, State.FINISH),
        onEntry(State.CREATE_PIN) {
            startPresenter(PresenterKey.PIN_CREATION)
        },
        onEntry(State.AGREEMENT) {
            startPresenter(PresenterKey.MEMBERSHIP_AGREEMENT)
        },
        onEntry(State.SUMMARY) {
            startPresenter(PresenterKey.REGISTRATION_SUMMARY)
        },
        onEntry(State.COMPLETE) {
            startPresenter(PresenterKey.REGISTRATION_CONFIRM)
        },
        onEntry(State.FINISH) {
            // Unwinds back to the main workflow before ending this one; saveAndExit repeats the
            // same two steps without going through the state machine.
            popToTag(WorkflowKey.MAIN)
            finish()
        }
    )

    /**
     * Jumps to the first step that is not yet done. A FAILED drive status goes straight to
     * completion. If the license was never scanned or is missing, the license screen is shown.
     * With a license but no PIN, it fires CreatePin. With a PIN but agreementVersion 0, it fires
     * Agree. If fees have not been accepted, it fires Summary. Otherwise it fires Complete with
     * the current status.
     */
    override fun start() {
        // This local value shadows the status field, so the FAILED branch writes through
        // this.status.
        val status = provider.customerProfile().driveStatus
        val profile = provider.customerProfile().customerProfile

        when {
            status == DriveEligibilityStatus.FAILED -> {
                // Set before Complete so the confirmation presenter, created on entry to COMPLETE,
                // sees it.
                this.status = CompletionStatus.UNABLE_TO_PROCESS
                event(Complete)
            }
            status == DriveEligibilityStatus.NOT_SCANNED ||
                !provider.customerProfile().hasDriverLicense() ->
                startPresenter(PresenterKey.LICENSE_LANDING)
            !profile.hasPin -> event(CreatePin)
            provider.customerProfile().agreementVersion <= 0 -> event(Agree)
            !provider.customerProfile().hasAcceptedFees() -> event(Summary)
            else -> event(Complete)
        }
    }

    /**
     * If the saved name does not match a CompletionStatus constant, valueOf throws. The exception
     * is logged and the default status is kept. Status is restored before calling super.
     */
    override fun onRestoreState(state: Bundle) {
        try {
            if (state.containsKey("STATUS")) {
                status = CompletionStatus.valueOf(state.getString("STATUS"))
            }
        } catch (ex: Exception) {
            Log.e(this::class.simpleName ?: "Anonymous", "can't find status", ex)
        }

        super.onRestoreState(state)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)

        outState.putString("STATUS", status.name)
    }

    /**
     * Sends the global license-verified event. It then skips the agreement when a version is
     * already on the profile: agreementVersion 3 fires Summary, while 0 fires Agree.
     */
    override fun pinCreated() {
        sendGlobalEvent(DriversLicenseVerified)
        if (provider.customerProfile().agreementVersion > 0) {
            event(Summary)
        } else {
            event(Agree)
        }
    }

    /**
     * Called after the license is verified; moves LICENSE_LANDING to CREATE_PIN.
     */
    override fun licenseSent() {
        event(CreatePin)
    }

    override fun completeDriveSignup() {
    }

    override fun onAgreed() {
        event(Summary)
    }

    override fun editMailingAddress() {
        event(EditAddress)
    }

    /**
     * Refreshes the customer profile and then fetches license info, switching to the main thread.
     * doFinally runs after the subscriber callback whether the chain succeeds, fails or ends
     * empty, so Complete is always fired. Its status is chosen from the drive status read at that
     * moment: DRIVE_READY gives DRIVE_RIDE, FAILED gives UNABLE_TO_PROCESS, and anything else
     * gives UNDER_REVIEW.
     */
    override fun signupComplete() {
        provider.customerModel()
            .currentCustomerProfile()
            .flatMapMaybe { provider.customerModel().getLicenseInfo() }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                val status = provider.customerProfile().driveStatus
                this.status = when {
                    status == DriveEligibilityStatus.DRIVE_READY -> CompletionStatus.DRIVE_RIDE
                    status == DriveEligibilityStatus.FAILED -> CompletionStatus.UNABLE_TO_PROCESS
                    else -> CompletionStatus.UNDER_REVIEW
                }

                event(Complete)
            }
            .subscribe({ info ->
                if (info.checkrFailed) {
                    event(CompletionStatus.UNABLE_TO_PROCESS)
                } else {
                    // The registration success event, tagged with the customer id, is sent only
                    // when the background check did not fail.
                    provider.androidModel().sendRegistrationSuccessBranchEvent(
                        provider.customerProfile().customerId
                    )
                }
            }, { ex -> ex.log(this::class.simpleName ?: "Anonymous") })
    }

    /**
     * Moves COMPLETE to FINISH, whose entry action closes the workflow.
     */
    override fun onRegistrationComplete() {
        event(Exit)
    }

    override fun saveAndExit() {
        popToTag(WorkflowKey.MAIN)
        finish()
    }

    /**
     * Each key maps to a lazily built presenter that is shared on repeat requests. Keys not listed
     * here throw IllegalArgumentException.
     */
    override fun getPresenter(key: PresenterKey): BasePresenter<*> {
        return when (key) {
            PresenterKey.LICENSE_LANDING -> licenseLandingPresenter
            PresenterKey.PIN_CREATION -> pinCreationPresenter
            PresenterKey.REGISTRATION_SUMMARY -> summaryPresenter
            PresenterKey.MAILING_ADDRESS -> mailingAddressPresenter
            PresenterKey.MEMBERSHIP_AGREEMENT -> agreementPresenter
            PresenterKey.REGISTRATION_CONFIRM -> confirmation
            else -> throw IllegalArgumentException("unknown $key")
        }
    }
}
