/*
 * Shows a review-request prompt from a transparent view. On attach it asks its DialogHostView base
 * to show the dialog tagged REVIEW_REQUEST. The base then calls onCreateDialog to build a
 * StackedDialog, whose two buttons forward to the presenter's onMaybeLater or onReviewApp.
 */
package com.dorbetix.dorbetix.ui.shared

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.DialogHostView
import com.dorbetix.dorbetix.ui.custom.StackedDialog
import com.dorbetix.dorbetix.workflows.shared.RequestReviewPresenter

private const val REVIEW_REQUEST = "REVIEW_REQUEST"

class RequestReviewView :
    DialogHostView<RequestReviewPresenter>() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        return inflater.inflate(R.layout.view_transparent, container, false)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // This runs on every attach, so the dialog is requested again each time this view is
        // attached.
        showDialog(true, REVIEW_REQUEST)
    }

    override fun onCreateDialog(tag: String): Dialog {
        return StackedDialog(activity) {
            title = getString(R.string.review_dialog_title)
            message = getString(R.string.review_dialog_content)
            negativeText = getString(R.string.review_dialog_negative_text)
            positiveText = getString(R.string.review_dialog_positive_text)
            // Each button only forwards to the presenter, so the outcome of either choice is
            // decided there.
            negative = { presenter.onMaybeLater() }
            positive = { presenter.onReviewApp() }
        }
    }
}
