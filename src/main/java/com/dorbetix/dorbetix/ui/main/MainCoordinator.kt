/*
 * Routes each view of the main workflow onto the navigation stack by its runtime type: MapView
 * becomes the root, the onboarding views are pushed with the default transition, and
 * SavedAddressView and any other view are pushed with a vertical transition.
 */
package com.dorbetix.dorbetix.ui.main

import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.ui.main.newmap.MapView
import com.dorbetix.dorbetix.ui.main.onboarding.OnboardingView
import com.dorbetix.dorbetix.ui.ride.onboarding.RideOnboardingView
import com.dorbetix.dorbetix.ui.ride.onboarding.UnauthorizedRideOnboardingView
import com.dorbetix.dorbetix.ui.shared.SavedAddressView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.main.MainWorkflow

class MainCoordinator(override val workflow: MainWorkflow) : BaseCoordinator() {

    override val workflowKey: WorkflowKey = WorkflowKey.MAIN

    override fun showView(view: BaseView<*>) {
        // Conductor's VerticalChangeHandler(true) removes the previous view once the push ends,
        // while (0, false) gives a zero-length change that keeps the view underneath attached.
        when(view) {
            is MapView -> setRoot(view)
            is OnboardingView -> pushView(view)
            is RideOnboardingView -> pushView(view)
            is UnauthorizedRideOnboardingView -> pushView(view)
            is SavedAddressView -> pushView(view, VerticalChangeHandler(true))

            else -> pushView(view,  VerticalChangeHandler(0, false))
        }
    }

}
