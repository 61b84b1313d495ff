/*
 * Runs registration as a state machine. start() picks the first event from the resume flag and the
 * stored profile, and each event() then follows the transition out of the current State, where
 * doAction blocks push or pop screens. Presenters report user actions back through the event
 * interfaces this class implements, and those callbacks become events. Each presenter is built on
 * its first getPresenter lookup and reused after that. Leaving through FINISH or DRIVE pops back
 * to the main workflow and finishes, and the resume flag and account password are saved in the
 * state Bundle.
 */
package com.dorbetix.dorbetix.workflows.registration

import android.os.Bundle
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.business.DriveEligibilityStatus
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.AccountCreated
import com.dorbetix.dorbetix.workflows.LoginExit
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.RideRegistered
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.WorkflowKey
import io.reactivex.disposables.CompositeDisposable

/**
 * These hold the same strings as the literal keys used in onSaveState and onRestoreState.
 */
private const val STATE_PASSWORD = "PASSWORD"
private const val STATE_RESUME = "RESUME"

class RegistrationWorkflow(
    override val provider: ModelProvider,
    resume: Boolean?
) :
    BaseWorkflow(),
    AccountCreationEvents,
    PinVerificationEvents,
    PromoCodeEvents,
    PaymentEvents,
    RideOnlyEvents,
    AgreementEvents,
    SummaryEvents,
    CompletionEvents,
    PaymentIntroPresenter.Events {

    /**
     * From PAYMENT_VERIFICATION, the RideOnly event opens the ride-only screen.
     */
    override fun onPaymentVerified() {
        event(RideOnly)
    }

    override fun editMailingAddress() {

    }

    override fun onPaymentClosed() {
        super<PaymentEvents>.onPaymentClosed()
    }

    /**
     * Opens promo entry on top of payment verification, and Undo from there pops back.
     */
    override fun onPromoClicked() {
        event(Promo)
    }

    /**
     * From RIDE_ONLY, SUMMARY or COMPLETE this moves to DRIVE, which hands off to driver
     * registration.
     */
    override fun gotoLicenseVerification() {
        event(DriveAndRide)
    }

    override fun signupForRide() {
        // If an agreement was already accepted (version above 0), the agreement screen is skipped
        // and SUMMARY follows. Otherwise RideOnly is sent, which from RIDE_ONLY leads to AGREE.
        if (provider.customerProfile().agreementVersion > 0) {
            event(FinalizeRegistration)
        } else {
            event(RideOnly)
        }
    }

    override fun onAgreed() {
        provider.forterModel().onAcceptMembershipAgreement()
        event(FinalizeRegistration)
    }

    override fun completeDriveSignup() {
        event(DriveAndRide)
    }

    override fun signupComplete() {
        event(Complete)
    }

    /**
     * Tells other workflows that registration is done, then leaves through FINISH.
     */
    override fun onRegistrationComplete() {
        sendGlobalEvent(RideRegistered)
        event(Exit)
    }

    override fun saveAndExit() {
        event(Exit)
    }

    override fun navToLogin() {
        event(Login)
    }

    override fun saveAndExitIntro() {
        event(Exit)
    }

    override fun onPinVerified() {
        event(PaymentIntro)
    }

    override fun onNextClick() {
        event(Payment)
    }

    override fun onAccountCreated(password: String, phone: String) {
        // The order matters here. The next line builds pinVerificationPresenter lazily, and it
        // reads accountPassword as a constructor argument at that moment.
        accountPassword = password
        pinVerificationPresenter.phone = phone
        event(Account)
        provider.analyticsModel().onCreateAccount()
    }

    override val stateMachine: StateMachine<State> = StateMachine(
        RegistrationWorkflow::class.simpleName ?: "Anonymous",
        State.START,
        doAction(transition(State.START, Start::class, State.ACCOUNT_CREATION)) {
            startPresenter(PresenterKey.ACCOUNT_CREATE)
            // An account that already exists goes straight on to PIN verification, except when
            // resuming, where start() chooses the event instead.
            if (provider.registrationModel().isAccountCreated() && !resumeRegistration) {
                event(Account)
            }
        },
        doAction(transition(State.ACCOUNT_CREATION, Account::class, State.PIN_VERIFICATION)) {
            startPresenter(PresenterKey.PIN_VERIFY)
            // Only this path announces the new account. START's Account transition, used when
            // resuming, starts PIN verification without these global events.
            sendGlobalEvent(AccountCreated)
            sendGlobalEvent(LoginExit)
        },

        doAction(transition(State.PIN_VERIFICATION, PaymentIntro::class, State.PAYMENT_INTRO)) {
            startPresenter(PresenterKey.PAYMENT_INTRO)
        },


        doAction(transition(State.PAYMENT_INTRO, Payment::class, State.PAYMENT_VERIFICATION)) {
            startPresenter(PresenterKey.PAYMENT_VERIFY)
        },

        doAction(transition(State.PAYMENT_VERIFICATION, RideOnly::class, State.RIDE_ONLY)) {
            // RideOnly leads to different steps depending on the state: here it opens the
            // ride-only screen, and from RIDE_ONLY it opens the membership agreement.
            startPresenter(PresenterKey.RIDE_ONLY)
        },

        doAction(transition(State.PAYMENT_VERIFICATION, Undo::class, State.PAYMENT_INTRO)) {
            popPresenter()
        },

        doAction(transition(State.PAYMENT_VERIFICATION, Promo::class, State.PROMO_ENTRY)) {
            startPresenter(PresenterKey.PROMO_ENTRY)
        },

        doAction(transition(State.PROMO_ENTRY, Undo::class, State.PAYMENT_VERIFICATION)) {
            popPresenter()
        },

        doAction(transition(State.RIDE_ONLY, RideOnly::class, State.AGREE)) {
            startPresenter(PresenterKey.MEMBERSHIP_AGREEMENT)
        },

        transition(State.AGREE, FinalizeRegistration::class, State.SUMMARY),
        transition(State.RIDE_ONLY, FinalizeRegistration::class, State.SUMMARY),

        doAction(transition(State.SUMMARY, Complete::class, State.COMPLETE)) {

            // Refreshes the customer profile as registration completes. The result is ignored and
            // errors are only logged, and finish() clears the subscription through disposables.
            disposables.add(provider.customerModel().currentCustomerProfile().subscribe(
                {
                    // nothing here for now
                },
                { e-> log(e, this::class.simpleName ?: "Anonymous", "summary -> complete")}
            ))

            startPresenter(PresenterKey.REGISTRATION_CONFIRM)
        },


        transition(State.RIDE_ONLY, DriveAndRide::class, State.DRIVE),

        //Undo Options


        doAction(transition(State.ACCOUNT_CREATION, Undo::class, State.START)) {
            popPresenter()
        },

        doAction(transition(State.COMPLETE, Undo::class, State.SUMMARY)) {
            popPresenter()
        },

        transition(State.RIDE_ONLY, Exit::class, State.FINISH),
        transition(State.ACCOUNT_CREATION, Exit::class, State.FINISH),
        transition(State.PIN_VERIFICATION, Exit::class, State.FINISH),
        transition(State.PAYMENT_VERIFICATION, Exit::class, State.FINISH),
        transition(State.PAYMENT_INTRO, Exit::class, State.FINISH),
        transition(State.AGREE, Exit::class, State.FINISH),
        transition(State.SUMMARY, Exit::class, State.FINISH),
        transition(State.COMPLETE, Exit::class, State.FINISH),



        doAction(transition(State.START, Account::class, State.PIN_VERIFICATION)) {
            // This is the resume path start() takes when the phone isn't verified.
            startPresenter(PresenterKey.PIN_VERIFY)
        },

        doAction(transition(State.START, PaymentIntro::class, State.PAYMENT_INTRO)) {
            // This is the resume path start() takes when payment isn't valid yet.
            startPresenter(PresenterKey.PAYMENT_INTRO)
        },

        doAction(transition(State.START, RideOnly::class, State.RIDE_ONLY)) {
            // This is the resume path start() takes when no agreement has been accepted.
            startPresenter(PresenterKey.RIDE_ONLY)
        },


        transition(State.SUMMARY, DriveAndRide::class, State.DRIVE),
        transition(State.COMPLETE, DriveAndRide::class, State.DRIVE),

        //Login

        doAction(transition(State.ACCOUNT_CREATION, Login::class, State.COMPLETE)) {
            // Switching to login pops the account screen and starts the login workflow, and this
            // machine moves to COMPLETE.
            popPresenter()
            startWorkflow(WorkflowKey.LOGIN)
        },

        onEntry(State.FINISH) {
            // Shows the banners that start() hid, then ends the workflow.
            popToTag(WorkflowKey.MAIN)
            provider.androidModel().showAllBannerItems()
            finish()
        },

        onEntry(State.DRIVE) {
            // Returns to main and starts driver registration in place of this workflow.
            popToTag(WorkflowKey.MAIN)
            startWorkflow(WorkflowKey.DRIVER_REGISTRATION)
            finish()
        },

        onEntry(State.SUMMARY, FinalizeRegistration::class) {
            // Starts the summary for both FinalizeRegistration routes into SUMMARY (from AGREE and
            // from RIDE_ONLY), since those transitions carry no action of their own.
            startPresenter(PresenterKey.RIDE_ONLY_REGISTRATION_SUMMARY)
        }
    )
    private val disposables= CompositeDisposable()

    /**
     * A null resume counts as a fresh registration.
     */
    private var resumeRegistration: Boolean = resume?:false
    private var accountPassword: String? = null


    /**
     * Each presenter is created on its first getPresenter lookup and then reused, so coming back
     * to a screen gets the same instance.
     */
    private val paymentIntroPresenter by lazy {
        PaymentIntroPresenter(
            provider.registrationModel(),
            provider.analyticsModel(),
            this
        )
    }
    /**
     * accountPassword is read only once, when this presenter is built, so later changes to the
     * field don't reach it.
     */
    private val pinVerificationPresenter by lazy {
        PinVerificationPresenter(
            provider.registrationModel(),
            provider.androidModel(),
            provider.customerModel(),
            accountPassword,
            provider.analyticsModel(),
            this)
    }
    private val accountCreationPresenter: AccountCreationPresenter by lazy {
        AccountCreationPresenter(this,
            provider.androidModel(),
            provider.analyticsModel(),
            provider.customerProfile(),
            provider.registrationModel()
        )
    }
    private val paymentVerificationPresenter: PaymentVerificationPresenter by lazy {
        PaymentVerificationPresenter(
            this,
            provider.androidModel(),
            provider.registrationModel(),
            provider.customerProfile(),
            provider.analyticsModel()
        )
    }
    private val promoCodePresenter: PromoCodePresenter by lazy {
        PromoCodePresenter(this,
            provider.androidModel(),
            provider.registrationModel()
        )
    }
    private val registrationSummary: RideOnlySummaryPresenter by lazy {
        RideOnlySummaryPresenter(
            this,
            provider.registrationModel(),
            provider.analyticsModel()
        )
    }
    private val rideOnlyPresenter: RideOnlyPresenter by lazy {
        RideOnlyPresenter(provider.analyticsModel(), this)
    }

    private val membershipAgreement: MembershipAgreementPresenter by lazy {
        MembershipAgreementPresenter(
            this,
            provider.systemModel(),
            provider.registrationModel(),
            provider.analyticsModel(),
            provider.customerModel()
        )
    }
    private val confirmation: CompletionPresenter by lazy {
        CompletionPresenter(
            this,
            provider.androidModel(),
            provider.analyticsModel(),
            CompletionStatus.RIDE_ONLY
        )
    }

    /**
     * Unknown keys throw IllegalArgumentException, and the cast to BasePresenter<Any> is
     * unchecked.
     */
    override fun getPresenter(key: PresenterKey): BasePresenter<Any> {
        return when (key) {
            PresenterKey.ACCOUNT_CREATE -> accountCreationPresenter
            PresenterKey.PIN_VERIFY -> pinVerificationPresenter
            PresenterKey.PAYMENT_INTRO -> paymentIntroPresenter
            PresenterKey.PAYMENT_VERIFY -> paymentVerificationPresenter
            PresenterKey.PROMO_ENTRY -> promoCodePresenter
            PresenterKey.RIDE_ONLY -> rideOnlyPresenter
            PresenterKey.MEMBERSHIP_AGREEMENT -> membershipAgreement
            PresenterKey.RIDE_ONLY_REGISTRATION_SUMMARY -> registrationSummary
            PresenterKey.REGISTRATION_CONFIRM -> confirmation
            else -> throw IllegalArgumentException("unknown $key")
        } as BasePresenter<Any>
    }

    override fun start() {
        val existingCustomerProfile = provider.customerProfile().customerProfile
        val driveStatus = provider.customerProfile().driveStatus
        // The checks run in order, so the first unmet step wins. Example: resuming with the phone
        // verified, a valid payment and agreementVersion 0 sends RideOnly, which moves START to
        // RIDE_ONLY.
        when {
            !resumeRegistration -> event(Start)
            !existingCustomerProfile.phoneVerified -> event(Account)
            !existingCustomerProfile.validPayment -> event(PaymentIntro)
            provider.customerProfile().agreementVersion == 0 -> event(RideOnly)
            // Every step is done here: a known drive status goes on to driver registration, and
            // otherwise the workflow just ends.
            driveStatus != DriveEligibilityStatus.UNKNOWN -> {
                startWorkflow(WorkflowKey.DRIVER_REGISTRATION)
                finish()
            }
            else -> finish()
        }


        // This runs on every branch, including those that have already called finish().
        provider.androidModel().hideAllBannerItems()
    }

    override fun onRestoreState(state: Bundle) {
        // Missing keys give false and null, which means a fresh run with no password.
        resumeRegistration = state.getBoolean("RESUME")
        accountPassword = state.getString("PASSWORD")

        super.onRestoreState(state)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putBoolean("RESUME", resumeRegistration)
        outState.putString("PASSWORD", accountPassword)
    }

    override fun finish() {
        // Drops the profile refresh subscription made by the SUMMARY to COMPLETE action.
        disposables.clear()
        super.finish()
    }
}
