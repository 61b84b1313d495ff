/*
 * Coordinates the PROFILE_MANAGEMENT workflow, and every view it is asked to show is pushed with a
 * fade transition.
 */
package com.dorbetix.dorbetix.ui.profile

import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.workflows.WorkflowKey

class ProfileManagementCoordinator(override val workflow: BaseWorkflow) : BaseCoordinator() {

    override val workflowKey = WorkflowKey.PROFILE_MANAGEMENT

    /**
     * The true argument tells Conductor's FadeChangeHandler to remove the previous view once the
     * push finishes.
     */
    override fun showView(view: BaseView<*>) = pushView(view, FadeChangeHandler(true))
}
