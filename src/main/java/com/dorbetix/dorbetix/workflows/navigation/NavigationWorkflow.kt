/*
 * Owns the navigation presenter and reacts to app-wide events on its behalf. It is the presenter's
 * NavigationEvents handler, so drawer taps arrive here, close the drawer through a CloseDrawer
 * global event, and start the login or profile-management workflow. A login or a new account
 * triggers a profile fetch that refreshes the shown name and the Forter account id, and also
 * analytics for a login. A logout signals the presenter, updates the Forter id and then clears the
 * cached models and pending subscriptions.
 */
package com.dorbetix.dorbetix.workflows.navigation

import android.util.Log

import com.dorbetix.arch.StateMachine
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.AccountCreated
import com.dorbetix.dorbetix.workflows.CloseDrawer
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.LoginSuccess
import com.dorbetix.dorbetix.workflows.LogoutSuccess
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.login.LoginWorkflow

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class NavigationWorkflow(override val provider: ModelProvider): BaseWorkflow(), NavigationEvents {

    private val disposables = CompositeDisposable()

    /**
     * Built on first use, whether that comes from getPresenter or a global event. It receives this
     * workflow as handler, so its callbacks land in the overrides below.
     */
    private val navigationPresenter by lazy {
        NavigationPresenter(provider.customerModel(), provider.authModel(), this)
    }

    override val stateMachine = StateMachine<String>(this::class.simpleName ?: "Anonymous", "none")

    override fun start() {
        startPresenter(PresenterKey.NAVIGATION)
    }

    override fun onGlobalEvent(globalEvent: GlobalEvent) = when(globalEvent) {
        is LoginSuccess,
        is AccountCreated -> {
            // reflect user profile update when login success or account creation happens
            val d = provider.customerModel().getCustomerProfile()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        navigationPresenter.getLoginStatus()

                        updateForterAccountUID()

                        // Notify analytics of customer login
                        if(globalEvent is LoginSuccess) {
                            provider.analyticsModel().onLogin()
                        }
                    }, {
                        Log.d(this::class.simpleName ?: "Anonymous", "Failed to get customer profile")
                    })

            disposables.add(d)

            // Needed because disposables.add returns a Boolean; without it this branch's type
            // would differ from the Unit of the other branches, and the function would no longer
            // return Unit.
            Unit
        }
        is LogoutSuccess -> {
            // cleanupModels also clears disposables, which cancels a profile fetch still pending
            // from an earlier login.
            navigationPresenter.setLogout()

            // We need to get the UID for Forter before we unset anything
            updateForterAccountUID()

            // Clear up our local models since the user just logged out
            cleanupModels()
        }
        else -> Unit
    }

    /**
     * Resets the state of our latest trip, ride, customer, & address models.
     */
    private fun cleanupModels() {
        // Clear out the state of our models
        provider.rentalModel().clearState()
        provider.rideModel().clearState()
        provider.customerModel().clearState()
        provider.addressModel().clearState()

        // we are finished with this disposable
        disposables.clear()
    }

    override fun onLoginOptionClicked() {
        sendGlobalEvent(CloseDrawer)
        startWorkflow(WorkflowKey.LOGIN, LoginWorkflow.InitialState.ShowPreLogin)
    }

    override fun onLogoutOptionClicked() {
        // If logout() returns false, the drawer stays open and no event is sent.
        if (provider.authModel().logout()) {
            sendGlobalEvent(CloseDrawer)
            sendGlobalEvent(LogoutSuccess)
        }
    }

    override fun onMenuItemSelected(item: NavMenuItem) {
        sendGlobalEvent(CloseDrawer)
        startWorkflow(WorkflowKey.PROFILE_MANAGEMENT, item)
    }

    private fun updateForterAccountUID() {
        // With no cached profile, the empty string is passed on instead of an id.
        val customerId = provider.customerModel().getCachedCustomerProfile()?.customerId ?: ""
        provider.forterModel().setAccountUid(customerId)
    }

    /**
     * Every key returns the same presenter instance.
     */
    override fun getPresenter(key: PresenterKey) = navigationPresenter

    override fun handleBack() = false

}
