/*
 * Pushes the drive-reservation workflow's views onto the navigation stack. The first view slides
 * in with a vertical transition, and every later one swaps in directly. Finishing also pops the
 * view currently shown.
 */
package com.dorbetix.dorbetix.ui.ondemand

import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.ondemand.DriveReservationWorkflow

class DriveReservationCoordinator(override val workflow: DriveReservationWorkflow) : BaseCoordinator() {

    override val workflowKey: WorkflowKey
        get() = WorkflowKey.DRIVE_RESERVATION

    /**
     * Cleared after the first push and never set again in this class.
     */
    private var isFirstViewOfWorkflow = true
    private val verticalChange = VerticalChangeHandler(false)
    private val simpleChange = SimpleSwapChangeHandler(false)

    override fun showView(view: BaseView<*>) {
        // The last argument is false only for the first view and true for every later one.
        pushView(view,
                if (isFirstViewOfWorkflow) verticalChange
                else simpleChange,
                !isFirstViewOfWorkflow)
        isFirstViewOfWorkflow = false
    }

    override fun finish() {
        super.finish()
        popCurrent()
    }
}
