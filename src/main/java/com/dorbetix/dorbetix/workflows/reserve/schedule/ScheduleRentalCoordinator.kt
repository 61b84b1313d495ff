/*
 * Shows this workflow's views by pushing each one with a horizontal slide. It identifies itself by
 * the SCHEDULE_RENTAL key.
 */
package com.dorbetix.dorbetix.workflows.reserve.schedule

import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.WorkflowKey

class ScheduleRentalCoordinator(override val workflow: ScheduleDriveWorkflow): BaseCoordinator() {

    override fun showView(view: BaseView<*>) {
        // Passing true removes the previous view once the push completes.
        pushView(view = view, changeHandler = HorizontalChangeHandler(true))
    }

    override val workflowKey: WorkflowKey
        get() = WorkflowKey.SCHEDULE_RENTAL
}
