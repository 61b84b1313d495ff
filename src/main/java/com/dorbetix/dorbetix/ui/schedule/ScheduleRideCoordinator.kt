/*
 * Picks the transition for each view in the schedule-ride workflow and pushes the view with it.
 */
package com.dorbetix.dorbetix.ui.schedule

import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.schedule.ScheduleRideWorkflow

class ScheduleRideCoordinator(
    override val workflow: ScheduleRideWorkflow
) : BaseCoordinator() {

    override val workflowKey = WorkflowKey.SCHEDULE_RIDE

    override fun showView(view: BaseView<*>) {
        pushView(
            view,
            when {
                // In edit mode the scheduled-ride view gets a vertical change while every other
                // view gets a horizontal one; outside edit mode all views change vertically.
                workflow.isEdit() && view is ScheduledRideView -> VerticalChangeHandler(true)
                workflow.isEdit() -> HorizontalChangeHandler(true)
                else -> VerticalChangeHandler(true)
            }
        )
    }
}
