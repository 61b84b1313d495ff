/*
 * Shows each view of the registration workflow, which is identified by the REGISTRATION key. Views
 * are pushed with a fade transition.
 */
package com.dorbetix.dorbetix.ui.registration

import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.workflows.WorkflowKey

class RegistrationCoordinator(override val workflow: BaseWorkflow) : BaseCoordinator() {
    override val workflowKey: WorkflowKey = WorkflowKey.REGISTRATION

    override fun showView(view: BaseView<*>) {
        // Passing true makes the fade remove the previous view once the push finishes.
        pushView(view, FadeChangeHandler(true))
    }
}
