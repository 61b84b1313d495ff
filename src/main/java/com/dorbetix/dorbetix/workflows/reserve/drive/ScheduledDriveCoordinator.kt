/*
 * Coordinator for the scheduled drive flow: it reports WorkflowKey.SCHEDULED_DRIVE and shows each
 * view by pushing it with a horizontal transition.
 */
package com.dorbetix.dorbetix.workflows.reserve.drive

import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.WorkflowKey

class ScheduledDriveCoordinator(
    override val workflow: ReserveDriveWorkflow
) : BaseCoordinator() {
    override val workflowKey: WorkflowKey
        get() = WorkflowKey.SCHEDULED_DRIVE

    override fun showView(view: BaseView<*>) {
        pushView(view, HorizontalChangeHandler(true))
    }
}
