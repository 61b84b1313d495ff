/*
 * Subscribes the workflow to customer events on the main thread and stores the subscription in
 * customerChannelDisposable. Messages and errors go to the two consumer classes, which reach the
 * workflow through this action.
 */
package com.dorbetix.dorbetix.workflows.main

import io.reactivex.android.schedulers.AndroidSchedulers

internal class MainWorkflowCustomerChannelAction(internal val workflow: MainWorkflow) : () -> Unit {

    override operator fun invoke() {
        workflow.customerChannelDisposable = workflow.provider.customerModel().observeCustomerEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MainWorkflowCustomerMessageConsumer(this),
                        MainWorkflowCustomerErrorConsumer(this))
    }

}
