/*
 * Drives a Conductor router from a workflow's stream of presenter commands, creating views for
 * presenters and pushing, replacing or popping them. Setting router starts the subscription. Each
 * Start renders a view whose class is mapped to its presenter in viewPresenterMap, and the pop
 * commands trim both the backstack and that map. Transactions made by setRoot and pushView are
 * tagged with workflowKey, which the workflow-wide pops rely on. Saving state writes the workflow
 * and each tracked presenter into one bundle, which restore reads back to rebuild the map.
 */
@file:JvmName("BaseCoordinatorKt")

package com.dorbetix.dorbetix.base

import android.os.Bundle
import android.util.Log

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.dorbetix.dorbetix.ui.Coordinator
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.KeyAndArg
import com.dorbetix.dorbetix.workflows.Presenter
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.WorkflowKey

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import kotlin.reflect.KClass

abstract class BaseCoordinator : Coordinator {

    abstract val workflowKey: WorkflowKey
    abstract val workflow: BaseWorkflow

    private var presenterSubscription: Disposable? = null
    var eventSubscription: Disposable? = null

    /**
     * Only the first assignment, or the first one after finish, subscribes. Replacing the router
     * later keeps the existing subscription, which then acts on the new router.
     */
    var router: Router? = null
        set(value) {
            field = value
            if (presenterSubscription == null) {
                subscribe()
            }
        }

    /**
     * Keyed by view class, so at most one presenter per view class is tracked. Rendering a second
     * view of the same class overwrites the earlier entry.
     */
    private val viewPresenterMap: MutableMap<KClass<*>, PresenterAndKey> = mutableMapOf()

    private fun subscribe() {
        presenterSubscription =
            workflow.presenters().doOnComplete {
                // When the workflow's presenter stream completes, the subscription is disposed and
                // all tracked presenters are dropped.
                finish()
            }.subscribe {
                when (it) {
                    is Presenter.Start -> render(it.key)
                    is Presenter.Pop -> popCurrent()
                    is Presenter.PopAllFromWorkflow -> popAllFromWorkflow()
                    is Presenter.PopToTag -> popToTag(it.key)
                }
            }
    }

    private fun unsubscribe() {
        presenterSubscription?.let {
            it.dispose()
            presenterSubscription = null
        }
    }

    override fun onGlobalEvent(globalEvent: GlobalEvent) {
        workflow.onGlobalEvent(globalEvent)
    }

    override fun globalEvents(): Observable<GlobalEvent> = workflow.globalEvents()

    override fun workflows(): Observable<KeyAndArg> = workflow.workflows()

    protected open fun finish() {
        unsubscribe()
        viewPresenterMap.clear()
    }

    fun onSaveState(outState: Bundle) {
        val workflowBundle = Bundle()
        workflow.onSaveState(workflowBundle)
        outState.putBundle(STATE_WORKFLOW, workflowBundle)
        // Each presenter's bundle is stored under its key's name, which onRestoreState turns back
        // into a PresenterKey.
        viewPresenterMap.values.forEach { (presenter, key) ->
            val presenterBundle = Bundle()
            presenter.onSaveState(presenterBundle)
            outState.putBundle(key.name, presenterBundle)
        }
    }

    fun onRestoreState(state: Bundle) {
        val workflowBundle = state.getBundle(STATE_WORKFLOW)
        if (workflowBundle != null) {
            workflow.onRestoreState(workflowBundle)
        }
        // Removing the workflow entry leaves only presenter bundles, so every remaining key must
        // be a name that PresenterKey.valueOf accepts. This changes the caller's bundle.
        state.remove(STATE_WORKFLOW)
        state.keySet().forEach {
            val key = PresenterKey.valueOf(it)
            val presenter = workflow.getPresenter(key)
            val presenterBundle = state.getBundle(it)
            if (presenterBundle != null) {
                presenter.onRestoreState(presenterBundle)
            }
            viewPresenterMap[key.viewClass] = PresenterAndKey(presenter, key)
        }
    }

    /**
     * Returns true and wires the view to its tracked presenter when one exists for the view's
     * class, as after onRestoreState. Otherwise it returns false.
     */
    fun reattachToPresenter(view: BaseView<*>): Boolean {
        viewPresenterMap[view::class]?.let {
            view.attachPresenter(it.presenter)
            return true
        }
        return false
    }

    fun isPresenterActive(view: KClass<*>): Boolean = viewPresenterMap[view] != null

    private fun popPresenter(key: PresenterKey) {
        router?.let { router ->
            if (viewPresenterMap.values.any { it.key == key }) {
                val backstack = router.backstack
                if (backstack.isEmpty()) {
                    return
                }
                var kClassToRemove: KClass<*>? = null
                for (i in backstack.size - 1 downTo 0) {
                    val transaction = backstack[i]
                    val tag = transaction.tag() ?: ""
                    val kClass = transaction.controller()::class
                    val presenterAndKey = viewPresenterMap[kClass]
                    if (key == presenterAndKey?.key) {
                        kClassToRemove = kClass
                        router.popToTag(tag)
                        break
                    }
                }
                kClassToRemove?.let {
                    viewPresenterMap.remove(it)
                }
            }
        }
    }

    fun popCurrent() {
        router?.let {
            if (it.backstackSize == 0) {
                return
            }

            // The map entry for the top controller's class is removed before popping. If that
            // class was never tracked, the removal does nothing.
            val transaction = it.backstack[it.backstackSize - 1]
            val transactionKClass = transaction.controller()::class
            viewPresenterMap.remove(transactionKClass)

            it.popCurrentController()
        }
    }

    private fun popAllFromWorkflow() {
        router?.let {
            val backstack = it.backstack
            if (backstack.isEmpty()) {
                return
            }

            var kClassToRemove: KClass<*>? = null
            // Walks down from the top. Entries tagged with this workflow lose their map entries,
            // and the first entry with another tag is popped to, which ends the walk. For example,
            // tags [A, W, W] pop back to A, while [W, W] reach index 0 and pop to the root.
            for (i in it.backstackSize - 1 downTo 0) {
                val transaction = backstack[i]
                val tag = transaction.tag() ?: ""
                if (transaction.tag() == workflowKey.toString()) {
                    if (i != 0) {
                        kClassToRemove = transaction.controller()::class
                        viewPresenterMap.remove(kClassToRemove)
                    } else {
                        it.popToRoot()
                    }
                } else {
                    it.popToTag(tag, FadeChangeHandler(0))
                    break
                }
            }
        }
    }

    private fun popToTag(workflowKey: WorkflowKey) {
        viewPresenterMap.clear()
        router?.popToTag(workflowKey.toString(), FadeChangeHandler(0))
    }

    override fun render(key: PresenterKey) {

        val presenter = workflow.getPresenter(key)

        val view = makeView(key)
        view.attachPresenter(presenter)
        // The entry is stored before showView runs, so isPresenterActive already reports true for
        // this view class while it is being shown.
        viewPresenterMap[key.viewClass] = PresenterAndKey(presenter, key)

        showView(view)
    }

    private fun makeView(presenterKey: PresenterKey): BaseView<*> {
        // The view class needs a no-argument constructor and must extend BaseView, or the
        // reflection call or the cast throws.
        return presenterKey.viewClass.java.newInstance() as BaseView<*>
    }

    protected fun setRoot(view: BaseView<*>) {
        Log.d(this::class.simpleName ?: "Anonymous", "Setting router root view: $view")
        router?.setRoot(
            RouterTransaction.with(view as Controller)
                .tag(workflowKey.toString())
        )
    }

    protected fun pushView(
        view: BaseView<*>,
        changeHandler: ControllerChangeHandler? = null,
        replace: Boolean = false
    ) {
        val pushOrReplace = if (replace) "replacing" else "pushing"
        Log.d(this::class.simpleName ?: "Anonymous", "$pushOrReplace view to router: $view")
        // A given change handler is used for both push and pop, so the view leaves with the same
        // animation it entered with.
        val transaction = when (changeHandler) {
            null -> RouterTransaction.with(view as Controller)
            else -> RouterTransaction.with(view as Controller)
                .pushChangeHandler(changeHandler)
                .popChangeHandler(changeHandler)
        }
        transaction.tag(workflowKey.toString())

        // When replacing, a top view of the same class keeps its map entry, because the incoming
        // view shares that class key and its entry, as stored by render, must survive.
        if (replace) {
            // The view replaced leaves the stack, so its presenter no longer counts as active.
            router?.backstack?.lastOrNull()?.controller()?.let { top ->
                if (top::class != view::class) viewPresenterMap.remove(top::class)
            }
            router?.replaceTopController(transaction)
        } else {
            router?.pushController(transaction)
        }
    }

    /**
     * Subclasses choose how a rendered view reaches the router, for example with setRoot or
     * pushView.
     */
    protected abstract fun showView(view: BaseView<*>)
}

/**
 * Bundle key for the workflow's own state. onRestoreState removes it before treating the remaining
 * keys as presenter names.
 */
internal const val STATE_WORKFLOW = "@workflow"
