/*
 * Drives the sign-in flow: a state machine moves between pre-login, login, forgot-password and
 * reset-password screens in response to event objects, and each transition or entry action pushes
 * or pops presenters. start() picks the first event from the nullable InitialState, presenter
 * callbacks turn user actions into further events, and getPresenter builds the presenter for each
 * key the machine asks for. Reaching FINISH pops every presenter this workflow started and ends
 * it, and the Login routes into FINISH also send LoginSuccess.
 */
package com.dorbetix.dorbetix.workflows.login

import android.util.Log
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.model.thirdparty.ForterNavigation
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.LoginExit
import com.dorbetix.dorbetix.workflows.LoginSuccess
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.WorkflowKey

/**
 * Implements all three event interfaces so that presenters can report back to it; a null start
 * behaves like InitialState.Login.
 */
class LoginWorkflow(override val provider: ModelProvider, val start: InitialState?) : BaseWorkflow(),
        PreLoginEvents, LoginEvents, ResetPasswordEvents {

    sealed class InitialState {
        object Login : InitialState()
        object ShowPreLogin : InitialState()
        object PasswordChanged : InitialState()
    }

    /**
     * Transitions are keyed by an event's class, so event(Login) means different things per state:
     * from START or PRE_LOGIN it shows the login screen, and from SHOW_LOGIN or
     * SHOW_RESET_PASSWORD it finishes. Example: start PasswordChanged moves START to
     * SHOW_RESET_PASSWORD, and a later Login sends LoginSuccess and enters FINISH.
     */
    override val stateMachine: StateMachine<State> = StateMachine(
            LoginWorkflow::class.simpleName ?: "Anonymous",
            State.START,
            doAction(transition(State.START, Start::class, State.PRE_LOGIN)) { startPresenter(PresenterKey.PRE_LOGIN) },
            transition(State.START, Login::class, State.SHOW_LOGIN),
            transition(State.START, PasswordChanged::class, State.SHOW_RESET_PASSWORD),
            transition(State.PRE_LOGIN, Login::class, State.SHOW_LOGIN),
            doAction(transition(State.SHOW_LOGIN, Login::class, State.FINISH)) { sendGlobalEvent(LoginSuccess) },
            doAction(transition(State.SHOW_RESET_PASSWORD, Login::class, State.FINISH)) { sendGlobalEvent(LoginSuccess) },
            doAction(transition(State.SHOW_RESET_PASSWORD, ResetPassword::class, State.SHOW_FORGOT_PASSWORD)) {
                startPresenter(PresenterKey.RESET_PASSWORD)
            },
            doAction(transition(State.SHOW_RESET_PASSWORD, Undo::class, State.PRE_LOGIN)) { popPresenter() },
            doAction(transition(State.SHOW_LOGIN, ResetPassword::class, State.SHOW_FORGOT_PASSWORD)) {
                startPresenter(PresenterKey.RESET_PASSWORD)
            },
            doAction(transition(State.SHOW_FORGOT_PASSWORD, Undo::class, State.SHOW_LOGIN)) { popPresenter() },
            doAction(transition(State.SHOW_LOGIN, Undo::class, State.PRE_LOGIN)) { popPresenter() },
            transition(State.PRE_LOGIN, Undo::class, State.FINISH),
            onEntry(State.FINISH) {
                popAllFromWorkflow()
                finish()
            },
            onEntry(State.SHOW_LOGIN, Login::class) {
                startPresenter(PresenterKey.LOGIN)
                provider.forterModel().trackNavigation(ForterNavigation.Login)
            },
            onEntry(State.SHOW_RESET_PASSWORD) {
                startPresenter(PresenterKey.LOGIN)
                loginPresenter.isTokenInvalid.onNext(true)
            })

    /**
     * Built once and reused, so getPresenter(LOGIN) and the SHOW_RESET_PASSWORD entry action both
     * act on this one instance.
     */
    private val loginPresenter by lazy {
        LoginPresenter(
                provider.authModel(),
                provider.customerProfile(),
                provider.fingerprintModel(),
                provider.androidModel(),
                provider.forterModel(),
                provider.featureToggle(),
                this)
    }

    override fun start() { when (start) {
        InitialState.Login -> event(Login)
        InitialState.ShowPreLogin -> event(Start)
        InitialState.PasswordChanged -> event(PasswordChanged)
        else -> event(Login)
    } }

    /**
     * LoginExit ends the workflow directly without entering FINISH, so no LoginSuccess is sent and
     * popAllFromWorkflow is not called here.
     */
    override fun onGlobalEvent(globalEvent: GlobalEvent) {
        if (globalEvent is LoginExit) {
            finish()
        }
    }

    /**************
     * Navigation *
     * ***********/

    override fun onSignIn() { event(Login) }

    override fun onJoinNow() = startWorkflow(WorkflowKey.REGISTRATION)

    override fun onLoginSuccess() { event(Login) }

    override fun onResetPwdClicked() {
        event(ResetPassword)
        Log.d("LoginWorkflow", "Reset Password")
    }

    override fun onResetSubmitClicked() {}

    /********************
     * Presenter Making *
     * ******************/

    private fun makePreLoginPresenter() = PreLoginPresenter(
            provider.locationModel(),
            provider.androidModel(),
            provider.forterModel(),
            provider.analyticsModel(),
            this)

    private fun makeResetPasswordPresenter() = ResetPasswordPresenter(
            provider.customerModel(),
            this
    )

    /**
     * Only the login presenter is shared; the reset-password and pre-login presenters are built
     * fresh on each call, and any other key throws.
     */
    override fun getPresenter(key: PresenterKey): BasePresenter<Any> = when (key) {
        PresenterKey.LOGIN -> loginPresenter as BasePresenter<Any>
        PresenterKey.RESET_PASSWORD -> makeResetPasswordPresenter() as BasePresenter<Any>
        PresenterKey.PRE_LOGIN -> makePreLoginPresenter() as BasePresenter<Any>
        else -> throw IllegalArgumentException("unknown $key")
    }
}
