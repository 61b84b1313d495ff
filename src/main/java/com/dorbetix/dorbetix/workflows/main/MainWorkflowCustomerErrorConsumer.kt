/*
 * Error side of the customer-event subscription: logs the throwable, using the workflow's class
 * name as its tag.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.model.util.log

import io.reactivex.functions.Consumer

internal class MainWorkflowCustomerErrorConsumer(private val action: MainWorkflowCustomerChannelAction) : Consumer<Throwable> {

    private val workflow get() = action.workflow

    override fun accept(e: Throwable) {
        e.log(workflow::class.simpleName ?: "Anonymous")
    }
}
