/*
 * Keeps the app-wide list of workflow coordinators and routes routers, saved state, global events
 * and view reattachment across them. addCoordinator sets a coordinator's router. It adds a new,
 * started coordinator for each workflow key that coordinator emits, and removes it when that
 * stream completes. It forwards the coordinator's global events to every coordinator. The list is
 * replaced by a fresh copy on each change instead of being mutated. provider must be assigned
 * before startNew, onRestoreState, setNavigationRouter or any spawned workflow, since each of them
 * reads it. handleDeeplink turns JSON deep links into global events broadcast to every
 * coordinator.
 */
package com.dorbetix.dorbetix.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import com.bluelinelabs.conductor.Router
import com.dorbetix.dorbetix.base.BaseCoordinator
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.AccountManagementDeepLink
import com.dorbetix.dorbetix.workflows.DriveScreenNearestCarSelectedDeepLink
import com.dorbetix.dorbetix.workflows.GlobalEvent
import com.dorbetix.dorbetix.workflows.InviteAFriendDeepLink
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.PromotionDeepLink
import com.dorbetix.dorbetix.workflows.RideScreenWhereToDeepLink
import com.dorbetix.dorbetix.workflows.ScheduleRideDeepLink
import com.dorbetix.dorbetix.workflows.SignInSignUpDeepLink
import com.dorbetix.dorbetix.workflows.WorkflowKey
import com.dorbetix.dorbetix.workflows.makeCoordinator
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.json.JSONObject

object AppDirector {
    /**
     * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var provider: ModelProvider
    @SuppressLint("StaticFieldLeak")
    var contentRouter: Router? = null
        set(value) {
            // The old value must be captured before field is overwritten. Coordinators whose
            // router is unset or still the old one move to the new router. Coordinators holding
            // another router, such as the navigation one, are left alone.
            val previous = field
            field = value
            coordinators.filter { it.router == null || it.router === previous }.forEach { it.router = value }
        }
    /**
     * Because each add or remove swaps in a new list, a forEach in progress keeps iterating its
     * old snapshot even if a callback changes the coordinators.
     */
    private var coordinators: List<BaseCoordinator> = emptyList()
    /**
     * Only events raised by coordinators' own streams reach this subject; sendGlobalEvent delivers
     * to coordinators without emitting here.
     */
    private val globalEventSubject = PublishSubject.create<GlobalEvent>()

    fun globalEvents(): Observable<GlobalEvent> {
        return globalEventSubject
    }

    fun sendGlobalEvent(globalEvent: GlobalEvent) {
        // Delivery is synchronous and also reaches the coordinator that raised the event when
        // called from addCoordinator.
        coordinators.forEach { it.onGlobalEvent(globalEvent) }
    }

    fun startNew() {
        addCoordinator(makeCoordinator(WorkflowKey.MAIN, provider), true)
    }

    fun onSaveState(outState: Bundle) {
        // Each coordinator saves into its own nested Bundle, keyed by its workflow key's enum
        // name. Two coordinators with the same key would overwrite each other.
        coordinators.forEach { outState.putBundle(it.workflowKey.name, Bundle().apply { it.onSaveState(this) }) }
    }

    fun onRestoreState(state: Bundle) {
        // Restoring is skipped when coordinators already exist, so restored copies are never added
        // on top of live ones.
        if(coordinators.isNotEmpty()) return
        state.keySet().forEach { key ->
            val coordinator = makeCoordinator(WorkflowKey.valueOf(key), provider)
            state.getBundle(key)?.let { coordinator.onRestoreState(it) }
            // Passing false means restored workflows are added without being started again.
            addCoordinator(coordinator, false)
        }
        // This runs only after every saved coordinator has been restored and added.
        provider.driveModel().restoreSelectedCar()
    }

    fun reattachToPresenter(view: BaseView<*>) {
        // any stops at the first coordinator that returns true, so at most one coordinator claims
        // the view.
        val reattached = coordinators.any { it.reattachToPresenter(view) }
        if (!reattached) {
            throw IllegalStateException("${view::class.simpleName} can't find matching presenter")
        }
    }

    @SuppressLint("CheckResult")
    internal fun addCoordinator(coordinator: BaseCoordinator, fresh: Boolean) {
        Log.d(this::class.simpleName?:"Anonymous", "add coordinator=${coordinator.workflowKey} new=$fresh")
        // A router assigned beforehand, as setNavigationRouter does, is kept.
        if (coordinator.router == null)
            coordinator.router = contentRouter
        // Each emitted workflow key builds and starts a child coordinator through this same
        // method. Completion removes this coordinator. The returned disposable is not kept, hence
        // the CheckResult suppression.
        coordinator.workflows()
                .doOnComplete { removeCoordinator(coordinator) }
                .subscribe { makeCoordinator(it, provider).also { addCoordinator(it, true) } }
        // Each event is both re-emitted for outside observers of globalEvents and broadcast to all
        // coordinators.
        coordinator.eventSubscription = coordinator.globalEvents().subscribe { this.globalEventSubject.onNext(it); sendGlobalEvent(it) }
        coordinators = coordinators.toMutableList().apply { add(coordinator) }
        // The workflow starts only after the coordinator is in the list, so anything raised during
        // start finds it there.
        if (fresh) coordinator.workflow.start()
    }

    fun workflowExists(workflowKey: WorkflowKey): Boolean {
        return coordinators.any { it.workflowKey == workflowKey }
    }

    fun isPresenterActiveInWorkflow(workflowKey: WorkflowKey, presenterKey: PresenterKey): Boolean {
        return coordinators.filter { it.workflowKey == workflowKey }.any { it.isPresenterActive(presenterKey.viewClass) }
    }

    fun canSafelyExecuteDeepLink():Boolean {
        // This is true only when no RIDE or DRIVE_RESERVATION coordinator exists.
        return coordinators.filter { it.workflowKey == WorkflowKey.RIDE || it.workflowKey == WorkflowKey.DRIVE_RESERVATION }.isEmpty()
    }
    fun removeWorkflows(workflowKey: WorkflowKey) {
        // Each matching workflow is finished as it is removed. Coordinators with other keys stay
        // in place.
        coordinators = coordinators.toMutableList().apply { removeAll { 
            if (it.workflowKey == workflowKey) {it.workflow.finish(); true} else { false } } }.toList()
    }

    internal fun removeCoordinator(coordinator: BaseCoordinator) {
        Log.d(this::class.simpleName?:"Anonymous", "remove coordinator=${coordinator.workflowKey}")
        coordinator.eventSubscription?.dispose()
        // remove drops only the first entry equal to this coordinator.
        coordinators = coordinators.toMutableList().apply { remove(coordinator) }
    }

    fun setNavigationRouter(router: Router) {
        // An existing navigation workflow is replaced, so at most one is present after this call.
        if (workflowExists(WorkflowKey.NAVIGATION)) removeWorkflows(WorkflowKey.NAVIGATION)
        addCoordinator(makeCoordinator(WorkflowKey.NAVIGATION, provider).also { it.router = router }, true)
    }
    
    fun handleDeeplink(rp: JSONObject) {
        // getString throws JSONException when deeplink_type is absent. Unknown types fall through
        // to the log-only branch.
        val deepLinkType = rp.getString("deeplink_type")
        when (deepLinkType) {
            "deeplink.registration.login" -> {
                Log.d("Deeplink","Deeplink is signin/signup")
                sendGlobalEvent(SignInSignUpDeepLink)
            }
            "deeplink.refer.friend" -> {
                Log.d("Deeplink","Deeplink is invite frient")
                sendGlobalEvent(InviteAFriendDeepLink)
            }
            "deeplink.drive.nearestcar" -> {
                Log.d("Deeplink","Deeplink is drive screen")
                sendGlobalEvent(DriveScreenNearestCarSelectedDeepLink)
            }
            "deeplink.promo"-> {
                Log.d("Deeplink","Deeplink is promotion")
                // A missing promo key yields an empty code instead of an exception.
                val promotionCode = rp.optString("promo", "")
                sendGlobalEvent(PromotionDeepLink(promotionCode))
            }
            "deeplink.ride" -> {
                Log.d("Deeplink","Deeplink is ride screen ")
                // Likewise, a missing address.dest yields an empty destination.
                val destination = rp.optString("address.dest", "")
                sendGlobalEvent(RideScreenWhereToDeepLink(destination))
            }
            "deeplink.schedule.ride" -> {
                Log.d("Deeplink","Deeplink is schedule ride")
                sendGlobalEvent(ScheduleRideDeepLink)
            }
            "deeplink.myaccount" -> {
                Log.d("Deeplink","Deeplink is my account")
                sendGlobalEvent(AccountManagementDeepLink)
            }
            else -> {
                Log.d("Deeplink","Deeplink is unsupported")
            }
        }
    }
}
