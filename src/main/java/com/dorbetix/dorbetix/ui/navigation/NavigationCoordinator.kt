/*
 * Routes views handed to the navigation workflow: a NavigationView becomes the root, and any other
 * view is pushed on top of the stack.
 */
package com.dorbetix.dorbetix.ui.navigation

import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.navigation.NavigationWorkflow

class NavigationCoordinator(
    override val workflow: NavigationWorkflow
) : BaseCoordinator() {

    override val workflowKey = WorkflowKey.NAVIGATION

    override fun showView(view: BaseView<*>) {
        // Only NavigationView is matched by type; every other view falls through to pushView.
        when (view) {
            is NavigationView -> setRoot(view)
            else -> pushView(view)
        }
    }
}
