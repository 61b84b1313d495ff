package com.dorbetix.dorbetix.workflows

import io.reactivex.Observable

/**
 * a state machine that interprets events given to it by a [BaseCoordinator] and produces [PresenterKey] and [WorkflowKey] to give to [BaseCoordinator] to handle if those events should be displayed as a
 * view (presenter) or flow (workflow)
 */
interface Workflow {
    fun presenters(): Observable<Presenter>

    /**
     * Emits child workflows to start, each with an optional init argument.
     */
    fun workflows(): Observable<KeyAndArg>

    /**
     * Emits events meant for every workflow on the stack, not only this one.
     */
    fun globalEvents(): Observable<GlobalEvent>

    fun onGlobalEvent(globalEvent: GlobalEvent)

    /**
     * this is called when the coordinator that is running this workflow is about to start
     */
    fun start()

    /**
     * this is called when the coordinator that is running this workflow is done and about to finish/be removed
     */
    fun finish()

    /**
     * this is called when back is pressed while the coordinator for this workflow is being displayed
     */
    fun handleBack(): Boolean
}
