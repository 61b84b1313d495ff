/*
 * Shows a membership agreement in a web view and passes the user's actions to the presenter.
 * onCreateView inflates the layout and wires the checkbox, the agree button and the close button.
 * onAttach subscribes to the presenter's agreement URL, dialog and progress streams, moving each
 * to the main thread before it touches views. onCreateDialog builds dialogs by tag, and
 * toggleProgress swaps the agreement controls for a loading indicator. The root field is assigned
 * in onCreateView, and both the subscriptions and toggleProgress read it, so they depend on that
 * method having run first.
 */
package com.dorbetix.dorbetix.ui.registration

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.base.visibleOrHidden
import com.dorbetix.dorbetix.ui.custom.ConfirmationDialog
import com.dorbetix.dorbetix.ui.custom.StandardDialog
import com.dorbetix.dorbetix.workflows.registration.MembershipAgreementPresenter
import io.reactivex.android.schedulers.AndroidSchedulers

class MembershipAgreementView :
    DialogHostView<MembershipAgreementPresenter>() {

    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_agreement, container, false)

        // Only checking the box calls acceptMemberAgreement; unchecking does not notify the
        // presenter. In both cases the agree button's enabled state follows the box.
        root.findViewById<CheckBox>(R.id.agreementCheck).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) presenter.acceptMemberAgreement()
            with(root.findViewById<Button>(R.id.agreeBtn)) {
                this.isEnabled = isChecked
            }
        }

        root.findViewById<WebView>(R.id.agreementView).settings.useWideViewPort = false

        // Finishing a page calls toggleProgress(false), which also resets the loading text to the
        // generic label.
        root.findViewById<WebView>(R.id.agreementView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                toggleProgress(false)
            }
        }

        root.findViewById<Button>(R.id.agreeBtn).setOnClickListener {
            presenter.onAccept()
        }

        // The close button's visibility is passed the negation of isAgreementUpdate.
        visibleOrHidden(root.findViewById(R.id.closeBtn), !presenter.isAgreementUpdate)

        root.findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            presenter.onCloseClicked()
        }

        return root
    }

    /**
     * All three subscriptions go to addDisposables before super.onAttach. If the URL stream fails,
     * retry(3) resubscribes up to three times, and only a fourth failure reaches the logging
     * handler.
     */
    override fun onAttach(view: View) {
        addDisposables(
            presenter.agreementUrl.observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .subscribe({
                    root.findViewById<WebView>(R.id.agreementView).loadUrl(it)
                }) { throwable ->
                    throwable.log(this::class.simpleName
                        ?: "Anonymous", "Couldn't get membership agreement")
                },

            presenter.showDialog
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { tag ->
                    showDialog(true, tag)
                },
            presenter.showProgress.observeOn(AndroidSchedulers.mainThread()).subscribe({ showProgress ->
                toggleProgress(showProgress, R.string.accepting_membership_agreement_loading_label)
            })

        )
        super.onAttach(view)
    }

    /**
     * Any tag other than the two companion constants throws IllegalArgumentException.
     */
    override fun onCreateDialog(tag: String): Dialog = when (tag) {
        CANCEL_DIALOG -> {
            ConfirmationDialog(this.activity as Context) {
                positive = {
                    backToAgreement()
                }
                positiveText = getString(R.string.registration_modal_continue)

                negative = { presenter.saveAndExit() }
                negativeText = getString(R.string.registration_save_exit)

                message = getString(R.string.registration_exit_window_message)
                title = getString(R.string.registration_exit_window_title)

                // The finish callback dismisses this dialog by its CANCEL_DIALOG tag.
                doOnFinish = { dismissDialog(CANCEL_DIALOG) }
            }
        }

        // Choosing retry calls presenter.onAccept again, repeating the same accept step as the
        // agree button.
        RETRY_DIALOG -> StandardDialog(this.activity as Context) {
            positive = { presenter.onAccept() }
            positiveText = getString(R.string.action_retry)

            negative = { dismissDialog() }
            negativeText = getString(R.string.action_cancel)

            message = ""
            title = getString(R.string.error_retry_message)
        }
        else -> throw IllegalArgumentException("Dialog not found $tag")

    }

    /**
     * This is the cancel dialog's positive action: it tells the presenter first, then dismisses
     * the dialog by its tag.
     */
    fun backToAgreement() {
        presenter.onReturnToAgreement()
        dismissDialog(CANCEL_DIALOG)
    }

    /**
     * Showing progress hides the agree button and the checkbox. Hiding it brings them back and
     * sets the label to loadingText, which is the generic label unless a caller passes another.
     */
    private fun toggleProgress(show: Boolean, @StringRes loadingText: Int = R.string.registration_loading_generic_label) {
        visibleOrHidden(root.findViewById(R.id.loading), show)
        visibleOrHidden(root.findViewById(R.id.agreeBtn), !show)
        visibleOrHidden(root.findViewById(R.id.agreementCheck), !show)
        visibleOrHidden(root.findViewById<TextView>(R.id.loadingText), show)
        root.findViewById<TextView>(R.id.loadingText).text = getString(loadingText)
    }

    companion object {
        /**
         * These tags are passed to showDialog and dismissDialog and matched in onCreateDialog.
         */
        const val CANCEL_DIALOG = "0"
        const val RETRY_DIALOG = "1"
    }
}
