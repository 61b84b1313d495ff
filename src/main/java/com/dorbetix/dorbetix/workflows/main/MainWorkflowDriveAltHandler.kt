/*
 * Action for a DriveAlt event: it pushes the alternate presenter, then 500 ms later has
 * MainWorkflowDriveAltDelayConsumer call showView(false) on the drive presenter.
 */
package com.dorbetix.dorbetix.workflows.main

import com.dorbetix.dorbetix.workflows.PresenterKey

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import kotlin.Unit

internal class MainWorkflowDriveAltHandler(internal val workflow: MainWorkflow) : (DriveAlt) -> Unit {

    override operator fun invoke(it: DriveAlt) {
        workflow.startPresenter(PresenterKey.DRIVE_ALT)
        Observable.just(Unit)
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribe(MainWorkflowDriveAltDelayConsumer(this))
    }

}
