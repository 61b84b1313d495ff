/*
 * Base workflow that drives a state machine and reports its decisions through three
 * PublishSubjects: presenter start and pop commands, requests to start other workflows, and global
 * events. Input reaches the state machine through event(). Back presses are sent as Undo. Each
 * stream is hot, so subscribers see only what is emitted after they subscribe. finish() completes
 * all three streams, and any later emissions are ignored.
 */
package com.dorbetix.dorbetix.base

import android.os.Bundle
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.dorbetix.arch.EventResult
import com.dorbetix.arch.StateMachine
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.KeyAndArg
import com.dorbetix.dorbetix.workflows.Presenter
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.Workflow
import com.dorbetix.dorbetix.workflows.WorkflowKey
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

abstract class BaseWorkflow : Workflow {
    private val globalEvents = PublishSubject.create<GlobalEvent>()
    private val presenters = PublishSubject.create<Presenter>()
    private val workflows = PublishSubject.create<KeyAndArg>()

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    abstract val stateMachine: StateMachine<*>

    abstract val provider: ModelProvider

    override fun globalEvents(): Observable<GlobalEvent> = globalEvents

    override fun presenters(): Observable<Presenter> = presenters

    override fun workflows(): Observable<KeyAndArg> = workflows

    override fun onGlobalEvent(globalEvent: GlobalEvent) {
        // Default implementation does nothing
    }

    override fun start() {
        // Default implementation does nothing
    }

    override fun finish() {
        globalEvents.onComplete()
        presenters.onComplete()
        workflows.onComplete()
    }

    abstract fun getPresenter(key: PresenterKey): BasePresenter<*>

    fun event(data: Any): EventResult = stateMachine.onEvent(data)

    /**
     * Returns false only when the state machine reports NO_ACTION for Undo; any other result
     * returns true.
     */
    override fun handleBack(): Boolean = event(Undo).let { it != EventResult.NO_ACTION }

    open fun onSaveState(outState: Bundle) {
        // The current state is cast to Serializable, so saving throws ClassCastException if the
        // machine is in a state that is not Serializable.
        outState.putSerializable(STATE_STATE, stateMachine.currentState as Serializable)
    }

    open fun onRestoreState(state: Bundle) {
        with(stateMachine) {
            // Reads back the value that onSaveState stored under the same key, so both methods
            // must keep using STATE_STATE.
            restoreState(state.getSerializable(STATE_STATE))

            Log.d(this@BaseWorkflow::class.simpleName ?: "Anonymous",
                    "state of ${this@BaseWorkflow::class.simpleName ?: "Anonymous"} restored to $currentState")
        }
    }

    fun startPresenter(key: PresenterKey) {
        presenters.onNext(Presenter.Start(key))
    }

    protected fun popPresenter() {
        presenters.onNext(Presenter.Pop)
    }

    protected fun popAllFromWorkflow() {
        presenters.onNext(Presenter.PopAllFromWorkflow)
    }

    protected fun popToTag(workflow: WorkflowKey) {
        presenters.onNext(Presenter.PopToTag(workflow))
    }

    /**
     * When no arg is given, the emitted KeyAndArg carries null.
     */
    protected fun startWorkflow(workflow: WorkflowKey, arg: Any? = null) {
        workflows.onNext(KeyAndArg(workflow, arg))
    }

    fun sendGlobalEvent(event: GlobalEvent) {
        globalEvents.onNext(event)
    }
}

private const val STATE_STATE = "@state"
