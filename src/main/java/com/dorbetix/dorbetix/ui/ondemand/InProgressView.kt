/*
 * Shows the progress of a car operation on a shared layout, and subclasses choose the status
 * strings and whether the car address is shown. onCreateView binds the widgets and feeds each car
 * from presenter.car into the details card. Each onAttach resets the status text and the loading
 * indicator, then subscribes to presenter.state. A FAILED or SUCCESS state switches the
 * indicator's mode and hooks its callback, so the final status text is written only when the
 * indicator reports that its animation has finished. A TIMEOUT state opens a dialog that offers to
 * retry the task or cancel it.
 */
package com.dorbetix.dorbetix.ui.ondemand

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.openLink
import com.dorbetix.dorbetix.ui.custom.CarDetailsBig
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.LoadingIndicator
import com.dorbetix.dorbetix.workflows.ondemand.InProgressPresenter
import com.dorbetix.dorbetix.workflows.ondemand.LockUnlockPresenter
import com.dorbetix.dorbetix.workflows.ondemand.ProgressResult

abstract class InProgressView(
    @StringRes private val inProgress: Int,
    @StringRes private val success: Int = -1,
    private val showAddress: Boolean = true) : DialogHostView<InProgressPresenter<*>>() {

    private lateinit var instructions: Button
    private lateinit var checkmark: ImageView
    private lateinit var details: CarDetailsBig

    private lateinit var progress: LoadingIndicator
    private lateinit var status: TextView
    private lateinit var help: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val v = inflater.inflate(R.layout.view_in_progress, container, false)
        instructions = v.findViewById(R.id.instructions)
        progress = v.findViewById(R.id.progress)
        checkmark = v.findViewById(R.id.checkmark)
        status = v.findViewById(R.id.status)
        help = v.findViewById(R.id.help)
        details = v.findViewById(R.id.details)

        help.setOnClickListener { activity?.openLink(R.string.drive_hold_help_url) }

        addDisposable(presenter.car.subscribe { it ->
            details.setDetails(it, showAddress)
        })
        return v
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // These are reset on every attach, so a view that is reattached after an earlier result
        // starts again from the in-progress text and an unfinished indicator.
        status.text = getString(inProgress)
        progress.isFinished = false
        subscriptions()
    }

    /**
     * Runs on each onAttach, so every attach adds a new state subscription through addDisposable.
     */
    open fun subscriptions() {
        addDisposable(presenter.state.subscribe { state ->
            when (state.result) {
                ProgressResult.TIMEOUT -> {
                    showDialog()
                }
                ProgressResult.FAILED -> {
                    progress.isError = true
                    // The failure message replaces the status only after the error animation ends;
                    // onLoadingFinished does nothing in this branch.
                    progress.callback = object : LoadingIndicator.Callbacks {
                        override fun onErrorFinished() {
                            status.text = state.message
                        }

                        override fun onLoadingFinished() {
                        }
                    }
                }
                ProgressResult.SUCCESS -> {
                    progress.isFinished = true
                    progress.callback = object : LoadingIndicator.Callbacks {
                        override fun onLoadingFinished() {
                            success(state.message)
                        }

                        override fun onErrorFinished() {
                        }
                    }
                }
                else -> {
                }
            }
        })
    }

    /**
     * With success at -1 and a null message, the status becomes empty; LockView passes a string
     * resource, so its fixed text is shown instead of any message.
     */
    protected fun success(message: String? = null) {
        status.text = when (success) {
            -1 -> message ?: ""
            else -> getString(success)
        }
    }

    override fun onCreateDialog(tag: String): Dialog {
        // Try again reruns presenter.doTask(). Cancel closes the dialog and reports failure
        // through the presenter treated as a LockUnlockPresenter. Outside clicks are disabled, so
        // the user has to pick one of the two.
        return ConfirmationDialog(activity) {
            message = activity?.getString(R.string.cancel_operation_header)
            positiveText = activity?.getString(R.string.cancel_operation_try_again_btn)
            positive = {
                presenter.doTask()
                dismissDialog()
            }
            negativeText = activity?.getString(R.string.cancel_operation_cancel_btn)
            negative = {
                dismissDialog()
                (presenter as LockUnlockPresenter<*>).failure()
            }
            enableOutsideClicks = false
        }
    }
}
