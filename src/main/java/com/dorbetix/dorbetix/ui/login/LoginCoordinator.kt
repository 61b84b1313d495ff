/*
 * Runs the login workflow under WorkflowKey.LOGIN. Every view it is asked to show is pushed onto
 * the stack with a FadeChangeHandler transition, so login screens fade in rather than slide.
 */
package com.dorbetix.dorbetix.ui.login

import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.login.LoginWorkflow

class LoginCoordinator (override val workflow: LoginWorkflow) : BaseCoordinator() {

    override val workflowKey: WorkflowKey
        get() = WorkflowKey.LOGIN

    override fun showView(view: BaseView<*>) {
        pushView(view, FadeChangeHandler(true))
    }
}
