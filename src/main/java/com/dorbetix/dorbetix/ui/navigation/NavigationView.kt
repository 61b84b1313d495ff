/*
 * Builds the side navigation menu and wires its controls to the presenter. Most rows and labels
 * call presenter methods directly, but help and about clicks go through subjects that are
 * throttled before they reach the handler. On attach, the listeners are set, and then the
 * presenter's memberName and logout streams switch the menu between the join entry and the
 * signed-in items.
 */
package com.dorbetix.dorbetix.ui.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.base.log
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.base.visible
import com.dorbetix.dorbetix.workflows.navigation.NavMenuItem
import com.dorbetix.dorbetix.workflows.navigation.NavigationPresenter

import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.view_navigation.view.*

class NavigationView : BaseView<NavigationPresenter>() {

    // Help and about clicks are emitted here instead of being handled in place, so that
    // subscriptions() can throttle them.
    private val helpClicks = PublishSubject.create<Unit>()
    private val aboutClicks = PublishSubject.create<Unit>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View = inflater.inflate(R.layout.view_navigation, container, false).also {
        it.log(this::class.simpleName ?: "Anonymous")
        it.versionName.text = "3.1.32"
        // The tier label is only shown on non-production builds
        if ("production" != "production") {
            it.tier.text = "production"
        }
    }

    override fun onAttach(view: View) {
        initNavigationView()
        subscriptions()
        super.onAttach(view)
    }

    private fun initNavigationView() {
        // Every lookup goes through the nullable view, so a listener is not set when the view or
        // that child is absent.
        view?.promos?.setOnClickListener {
            presenter.handler.onMenuItemSelected(NavMenuItem.PROMOS)
        }
        view?.myTrip?.setOnClickListener {
            presenter.handler.onMenuItemSelected(NavMenuItem.MY_TRIPS)
        }
        view?.freeTrip?.setOnClickListener {
            presenter.handler.onMenuItemSelected(NavMenuItem.FREE_TRIPS)
        }
        view?.join?.setOnClickListener {
            presenter.handler.onLoginOptionClicked()
        }
        view?.userProfile?.setOnClickListener {
            presenter.profileImageClicked()
        }
        view?.myAccount?.setOnClickListener {
            presenter.goToMyAccount()
        }
        // Tapping the member name opens My Account, the same as the My Account row.
        view?.user?.setOnClickListener {
            presenter.goToMyAccount()
        }
        // Both the version label and the tier label open the open-source licenses screen.
        view?.versionName?.setOnClickListener {
            presenter.showOpenSourceLicenses()
        }
        view?.tier?.setOnClickListener {
            presenter.showOpenSourceLicenses()
        }
        view?.help?.setOnClickListener {
            helpClicks.onNext(Unit)
        }
        view?.about?.setOnClickListener {
            aboutClicks.onNext(Unit)
        }
        view?.legal?.setOnClickListener {
            it.context?.openLink("https://carshare.example/en/mobile-support/legal")
        }
        view?.agreement?.setOnClickListener {
            it.context?.openLink("https://carshare.example/en/mobile-support/membership-agreement")
        }
    }

    private fun subscriptions() {
        // Each memberName emission hides join, shows the signed-in items and puts the name on the
        // user label; addDisposables holds all four subscriptions.
        addDisposables(presenter.memberName.subscribe { memberName ->
            view?.join?.gone()
            view?.signedInItems?.visible()
            view?.user?.text = memberName
        }, presenter.logout.subscribe { isLoggedIn ->
            view?.signedInItems?.gone()
            view?.join?.visible()
        }, helpClicks.throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            presenter.handler.onMenuItemSelected(NavMenuItem.HELP)
        }, aboutClicks.throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            presenter.handler.onMenuItemSelected(NavMenuItem.ABOUT)
        })
    }
}
