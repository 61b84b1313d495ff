/*
 * Loads the invite terms page into a WebView. When any page finishes loading, it hides the loading
 * text, the spinner and the terms panel.
 */
package com.dorbetix.dorbetix.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.base.gone
import com.dorbetix.dorbetix.workflows.profile.FreeTripPresenter
import kotlinx.android.synthetic.main.view_free_trip_terms.view.*

class FreeTripTermsView: BaseView<FreeTripPresenter>() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.view_free_trip_terms, container, false)

        root.back.setOnClickListener { handleBack() }
        root.termsView.loadUrl(getString(R.string.invite_terms_link))
        root.termsView.webViewClient = object : WebViewClient() {
            // Runs for every page that finishes, including links followed inside the WebView, and
            // applies gone() to the same three views each time.
            override fun onPageFinished(view: WebView, url: String) {
                gone(root.loadingText)
                gone(root.loading)
                gone(root.termsPanel)
            }
        }

        return root
    }
}
