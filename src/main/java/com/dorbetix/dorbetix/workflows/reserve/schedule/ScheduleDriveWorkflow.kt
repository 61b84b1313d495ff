/*
 * Runs a state machine that shows a scheduling web page and ends when the page finishes or reports
 * an outcome. start sends OpenWebView, which moves START to WEBVIEW_OPEN. That transition
 * subscribes to system settings to set the web presenter's link, and entering WEBVIEW_OPEN starts
 * the WEB presenter. From WEBVIEW_OPEN, Undo or any CompleteReservation outcome leads to END, and
 * finish disposes the settings subscription before the base finish runs.
 */
package com.dorbetix.dorbetix.workflows.reserve.schedule

import android.util.Log
import com.dorbetix.arch.StateMachine
import com.dorbetix.arch.doAction
import com.dorbetix.arch.onEntry
import com.dorbetix.arch.transition
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.base.BaseWorkflow
import com.dorbetix.dorbetix.base.ModelProvider
import com.dorbetix.dorbetix.workflows.PresenterKey
import com.dorbetix.dorbetix.workflows.Undo
import com.dorbetix.dorbetix.workflows.profile.WebEvents
import com.dorbetix.dorbetix.workflows.profile.WebPresenter
import io.reactivex.disposables.CompositeDisposable

class ScheduleDriveWorkflow(override val provider: ModelProvider,
                            val goal: Goal? = null) : BaseWorkflow(), WebEvents {

    /**
     * Holds the settings subscription so finish can dispose it.
     */
    internal val disposables = CompositeDisposable()

    override val stateMachine: StateMachine<State> = StateMachine(this::class.simpleName ?: "Anonymous", State.START,

        transition(State.START, OpenWebView::class, State.WEBVIEW_OPEN).doAction {
            disposables.add (
                    provider.systemModel().getSystemSettings().subscribe({
                        // If the settings request fails, the link stays unset and only a debug log
                        // line is written.
                        webPresenter.link = it.scheduledRentalURL
                    }, {Log.d(this@ScheduleDriveWorkflow::class.simpleName ?: "Anonymous", "Unable to retrieve reserve URL from system settings")})
            )
        },

        transition(State.WEBVIEW_OPEN, Undo::class, State.END),

        transition(State.WEBVIEW_OPEN, CompleteReservationSuccess::class, State.END),

        transition(State.WEBVIEW_OPEN, CompleteReservationCancel::class, State.END),

        transition(State.WEBVIEW_OPEN, CompleteReservationFailed::class, State.END),

        onEntry(State.WEBVIEW_OPEN) { startPresenter(PresenterKey.WEB) },

        onEntry(State.END, Undo::class) {
            // Only the Undo path pops the web presenter before finishing.
            popPresenter()
            finish()
        },

        onEntry(State.END, CompleteReservation::class) {
            // All three outcome branches are empty, so every outcome just finishes without popping
            // the presenter.
            if (it is CompleteReservationSuccess) {

            } else if (it is CompleteReservationCancel) {

            } else if (it is CompleteReservationFailed) {

            }
            finish()
        }
    )

    enum class Goal

    override fun start() {
        event(OpenWebView)
    }

    override fun finish() {
        // Disposed first so a pending settings result is no longer delivered once the workflow
        // ends.
        disposables.dispose()
        super.finish()
    }

    /**
     * Created on first use, either by getPresenter or by the settings callback setting the link.
     * It passes this workflow as handler, so webviewComplete comes back here.
     */
    val webPresenter: WebPresenter by lazy {
        WebPresenter(
                profileService = provider.customerProfile(),
                locationModel = provider.locationModel(),
                serviceRegionModel = provider.serviceRegionModel(),
                fileModel = provider.fileModel(),
                handler = this
        )
    }

    /**
     * WEB is the only supported key; any other key throws.
     */
    override fun getPresenter(key: PresenterKey): BasePresenter<*> = when(key) {
        PresenterKey.WEB -> webPresenter
        else -> throw IllegalArgumentException("unknown $key")
    }

    /**
     * Completion of the web view takes the same path as Undo: pop the presenter, then finish.
     */
    override fun webviewComplete() {
        event(Undo)
    }


    interface Events {

    }

}
