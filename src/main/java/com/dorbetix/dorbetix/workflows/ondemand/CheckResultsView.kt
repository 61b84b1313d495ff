/*
 * Shows a car's check results and lets the user retry, accept, ask for help or close. onCreateView
 * inflates the layout, keeps it in root and sends button taps to the presenter. The close icon
 * instead goes through handleBack. Once attached, the view subscribes to the presenter's streams
 * and writes each value into a widget: car details, title, error, instructions, button labels and
 * enabled states. Every subscription reads root, so onCreateView must run before onAttach.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.ui.custom.CarDetailsBig

import io.reactivex.android.schedulers.AndroidSchedulers

class CheckResultsView : BaseView<CheckResultsPresenter>() {

    /**
     * Set only in onCreateView, and it is lateinit, so reading it before the layout is inflated
     * throws.
     */
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?)
        = inflater.inflate(R.layout.view_check_results, container, false).apply {
        // The subscriptions look up widgets through this reference long after inflation.
        root = this

        findViewById<Button>(R.id.retryBtn).setOnClickListener {
            presenter.retry()
        }

        findViewById<Button>(R.id.acceptBtn).setOnClickListener {
            presenter.accept()
        }

        findViewById<ImageView>(R.id.helpBtn).setOnClickListener {
            presenter.help()
        }
        
        findViewById<ImageView>(R.id.close).setOnClickListener {
            // The close icon has no presenter action of its own and shares the view's back
            // handling.
            handleBack()
        }

    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Subscribing here rather than in onCreateView means the streams are subscribed again on
        // each attach.
        subscriptions()
    }

    private fun subscriptions() {
        // For title, errors and instructions, an error clears the field. An Rx error ends its
        // stream, so that field stays blank until the next subscription. Widgets are found again
        // on every emission rather than cached.
        addDisposables(
                presenter.car
                        .subscribe { it ->
                            root.findViewById<CarDetailsBig>(R.id.carDetails).setDetails(it, false)
                        },

                presenter.title
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { root.findViewById<TextView>(R.id.titleTxt).text = it },
                                { root.findViewById<TextView>(R.id.titleTxt).text = "" }
                        ),

                presenter.errors
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { root.findViewById<TextView>(R.id.errorTxt).text = it },
                                { root.findViewById<TextView>(R.id.errorTxt).text = "" }
                        ),

                presenter.instructions
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { root.findViewById<TextView>(R.id.instructionsTxt).text = it },
                                { root.findViewById<TextView>(R.id.instructionsTxt).text = "" }
                        ),

                presenter.accept
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // A blank label hides the accept button
                            if (it.isNotBlank()) {
                                // The label is applied before the button is shown, so it never
                                // appears with a stale label.
                                root.findViewById<Button>(R.id.acceptBtn).text = it
                                root.findViewById<Button>(R.id.acceptBtn).visibility = View.VISIBLE
                            } else {
                                // A later non-blank label makes the button visible again.
                                root.findViewById<Button>(R.id.acceptBtn).gone()
                            }
                        },

                presenter.retry
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // The retry button is never hidden here; its label changes and, below,
                            // its enabled state.
                            root.findViewById<Button>(R.id.retryBtn).text = it
                        },

                presenter.enableRetryButton
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // Each boolean is applied directly, so the latest emission decides
                            // whether taps reach presenter.retry.
                            root.findViewById<Button>(R.id.retryBtn).isEnabled = it
                        },

                presenter.enableAcceptButton
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            root.findViewById<Button>(R.id.acceptBtn).isEnabled = it
                        }
        )
    }
}
