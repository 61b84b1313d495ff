/*
 * Drives the navigation drawer's displayed state and turns its taps into NavigationEvents calls.
 * On attach, and whenever getLoginStatus is called, it fetches the customer profile for a
 * logged-in user and pushes the first name to memberName on the main thread, while logout is
 * announced through the logout subject. Profile-image taps go either to login or to the account
 * screen, depending on the auth state at tap time.
 */
package com.dorbetix.dorbetix.workflows.navigation

import com.dorbetix.model.business.AuthModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

class NavigationPresenter(private val memberModel: CustomerModel,
                          private val authModel: AuthModel,
                          handler: NavigationEvents): BasePresenter<NavigationEvents>(handler) {

    /**
     * PublishSubject only delivers to current subscribers, so a view that subscribes after an
     * emission misses that value.
     */
    var logout: PublishSubject<Boolean> = PublishSubject.create()
    var memberName: PublishSubject<String> = PublishSubject.create()

    override fun onAttach() {
        getLoginStatus()
    }

    /**
     * Does nothing when logged out, so memberName keeps whatever it last emitted. Failures are
     * logged under the class name and emit nothing.
     */
    fun getLoginStatus() {
        if (authModel.isLoggedIn()) {
            memberModel.getCustomerProfile()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ profile ->
                        memberName.onNext(profile.firstName)
                    },{e->
                        e.log(this::class.simpleName ?: "Anonymous")
                    })
                    .let { addDisposable(it) }
        }
    }

    /**
     * The only emitter on logout, and it always sends true.
     */
    fun setLogout() = logout.onNext(true)

    fun profileImageClicked() {

        // The auth state is checked at each tap, so the same tap leads to login before sign-in and
        // to MY_ACCOUNT after it.
        if (!authModel.isLoggedIn()) {
            handler.onLoginOptionClicked()
            return
        }

        goToMyAccount()
    }

    fun goToMyAccount() {
        handler.onMenuItemSelected(NavMenuItem.MY_ACCOUNT)
    }

    fun showOpenSourceLicenses() = handler.onMenuItemSelected(NavMenuItem.LICENSES)

}
