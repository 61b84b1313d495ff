/*
 * Coordinator for the RIDE workflow key, holding a RideWorkflow; every view it is asked to show is
 * pushed with a VerticalChangeHandler.
 */
package com.dorbetix.dorbetix.ui.ride

import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.ride.RideWorkflow

class RideCoordinator(override val workflow: RideWorkflow) : BaseCoordinator() {

    override val workflowKey: WorkflowKey = WorkflowKey.RIDE

    override fun showView(view: BaseView<*>) {
        this.pushView(view, VerticalChangeHandler(true))
    }
}
