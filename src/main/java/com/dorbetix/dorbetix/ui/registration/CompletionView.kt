/*
 * Shows the last registration screen from CompletionViewData that the presenter emits on fillView.
 * The view subscribes on attach and applies each emission on the main thread. Each emission
 * replaces the stored status, which the submit, link and close buttons pass to the presenter for
 * logging or reporting. Submit and close both finish through
 * presenter.handler.onRegistrationComplete(). onCreateView must run before any data arrives,
 * because populateView writes into root.
 */
package com.dorbetix.dorbetix.ui.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.spanClickableText
import com.dorbetix.dorbetix.base.visibleOrGone
import com.dorbetix.dorbetix.ui.custom.LinkButton
import com.dorbetix.dorbetix.workflows.registration.CompletionPresenter
import com.dorbetix.dorbetix.workflows.registration.CompletionStatus
import com.dorbetix.dorbetix.workflows.registration.CompletionViewData

import io.reactivex.android.schedulers.AndroidSchedulers

class CompletionView : BaseView<CompletionPresenter>() {

    lateinit var root: View
    /**
     * The button handlers use this value until the first CompletionViewData arrives, and each
     * emission overwrites it.
     */
    private var completionStatus: CompletionStatus = CompletionStatus.RIDE_ONLY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        root = inflater.inflate(R.layout.view_registration_completion, container, false)

        root.findViewById<Button>(R.id.submitBtn).setOnClickListener { submit() }
        root.findViewById<LinkButton>(R.id.linkToAction).setOnClickListener { linkClicked() }
        root.findViewById<ImageView>(R.id.closeBtn).setOnClickListener { close() }
        return root
    }

    private fun submit() {
        presenter.logSubmitClicked(completionStatus)
        onRegistrationComplete()
    }

    private fun linkClicked() {
        presenter.sendReport(completionStatus)
    }

    private fun close() {
        presenter.logCloseClicked(completionStatus.analyticsName)
        onRegistrationComplete()
    }

    override fun onAttach(view: View) {
        // The subscription is registered through addDisposable, and observeOn moves populateView
        // to the main thread because it touches views.
        addDisposable(presenter.fillView.observeOn(AndroidSchedulers.mainThread()).subscribe(::populateView))
        super.onAttach(view)
    }

    private fun populateView(data: CompletionViewData) {
        completionStatus = data.status

        root.findViewById<TextView>(R.id.header).text = getString(data.header1)
        // A header2 of zero or less means there is no second header, and the field then keeps
        // whatever text it already had.
        if (data.header2 > 0) root.findViewById<TextView>(R.id.header2).text = getString(data.header2)
        root.findViewById<ImageView>(R.id.confirmationImg).setImageResource(data.img)
        val content = getString(data.content)
        root.findViewById<TextView>(R.id.completionContent).text = content
        // Each spanClickableText call gets a phrase and a presenter callback: contactSupport for
        // the email text and callSupport for the call-us text. Both run after the full content
        // text has been set.
        with(root.findViewById<TextView>(R.id.completionContent)) {
            spanClickableText(getString(R.string.account_email_address)) { presenter.contactSupport() }
        }

        with(root.findViewById<TextView>(R.id.completionContent)) {
            spanClickableText(getString(R.string.call_us)) { presenter.callSupport() }
        }

        root.findViewById<LinkButton>(R.id.linkToAction).visibleOrGone(data.showLink)

        root.findViewById<Button>(R.id.submitBtn).text = getString(data.actionLabel)

        // When showLink is false, the link keeps its previous label.
        if (data.showLink) root.findViewById<LinkButton>(R.id.linkToAction).text = getString(data.linkLabel)
    }

    private fun onRegistrationComplete() {
        presenter.handler.onRegistrationComplete()
    }
}
