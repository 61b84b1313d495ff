/*
 * Runnable that runs its stored deep link through MainWorkflow.executeDeeplink when posted to a
 * Handler.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.dorbetix.workflows.DeepLink

internal class MainWorkflowDeeplinkRunnable(private val link: DeepLink, private val workflow: MainWorkflow) : Runnable {

    override fun run() {
        workflow.executeDeeplink(link)
    }
}
