/*
 * Delay callback for MainWorkflowDriveAltHandler; once the delay ends, it calls showView(false) on
 * the drive presenter.
 */
package com.dorbetix.dorbetix.workflows.main

import io.reactivex.functions.Consumer

import kotlin.Unit

internal class MainWorkflowDriveAltDelayConsumer(private val handler: MainWorkflowDriveAltHandler) : Consumer<Unit> {

    override fun accept(unit: Unit?) {
        handler.workflow.drivePresenter.showView(false)
    }

}
