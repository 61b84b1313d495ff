/*
 * Connects the driver registration workflow to its screens: every view the base coordinator is
 * asked to show is pushed with a fade transition.
 */
package com.dorbetix.dorbetix.ui.registration.driver

import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.registration.driver.DriverRegistrationWorkflow

class DriverRegistrationCoordinator(override val workflow: DriverRegistrationWorkflow) :
        BaseCoordinator() {

    override val workflowKey: WorkflowKey = WorkflowKey.DRIVER_REGISTRATION

    override fun showView(view: BaseView<*>) {
        // A zero duration makes the fade an instant swap, and true removes the previous view from
        // the hierarchy once the push completes.
        pushView(view, FadeChangeHandler(0L, true))
    }
}
