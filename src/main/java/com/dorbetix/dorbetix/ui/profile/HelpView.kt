/*
 * Shows a help web page in a WebView and lets the page's own navigation take the screen's back
 * action first. onCreateView gets two scripts and extra headers from the presenter, then loads the
 * help URL with those headers. Any link the page tries to follow is handed to another app instead.
 * After each page load the navigation handler script is run, and the page reports its forward and
 * backward steps through the "button" interface, which changes historySize. handleBack runs the
 * back script while that count is not zero and otherwise defers to the base class.
 */
package com.dorbetix.dorbetix.ui.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.profile.HelpPresenter

class HelpView : BaseView<HelpPresenter>() {
    private lateinit var navigationBack: String
    private lateinit var navigationHandler: String
    private val additionalHeaders : MutableMap<String, String> = mutableMapOf()
    // Navigation depth inside the help page, reported by the page's script via the "button" interface
    private var historySize = 0;

    private lateinit var web: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var client: WebViewClient

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_help, container, false)

        view.findViewById<ImageView>(R.id.close).setOnClickListener { presenter.handleBack() }
        view.findViewById<ImageView>(R.id.call).setOnClickListener { presenter.callSupport() }

        navigationBack = presenter.javascript(R.raw.navigation_back)
        navigationHandler = presenter.javascript(R.raw.navigation_handler)
        additionalHeaders.putAll(presenter.additionalHeaders())

        web = view.findViewById<WebView>(R.id.web)
        progressBar = view.findViewById<ProgressBar>(R.id.helpview_loading)

        web.settings.javaScriptEnabled = true
        client = object : WebViewClient() {
            // Runs when the client object is built, so the spinner shows before loadUrl starts;
            // onPageFinished hides it again.
            init { progressBar.visibility = View.VISIBLE }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url: Uri? = request?.url
                // mailto: links open a send-to intent, tel: links open the dialer, and anything
                // else opens a view intent; returning true stops the WebView from loading the link
                // itself.
                when {
                    url.toString().startsWith("mailto:") -> startActivity(Intent(Intent.ACTION_SENDTO, url))
                    url.toString().startsWith("tel:") -> startActivity(Intent(Intent.ACTION_DIAL, url))
                    else -> startActivity(Intent(Intent.ACTION_VIEW, url))
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (view != null) {
                    // Runs on every finished load, so the handler is set up on each page the view
                    // shows.
                    view.evaluateJavascript(navigationHandler, null)
                }

                progressBar.visibility = View.GONE
            }

        }

        web.webViewClient = client
        web.webChromeClient = WebChromeClient()

        // Page script reaches these methods as button.previous() and button.next(); they only
        // change the count that handleBack reads.
        web.addJavascriptInterface(object {
            @JavascriptInterface
            fun previous() {
                historySize--
            }
            @JavascriptInterface
            fun next() {
                historySize++
            }
        }, "button")

        web.loadUrl(getString(R.string.help_page_url), additionalHeaders)

        return view
    }

    override fun handleBack(): Boolean {
        // When the count is zero the base class handles back; otherwise the page steps back, and
        // returning true marks the event as used.
        if (historySize == 0) {
            return super.handleBack()
        }
        sendBack()
        return true
    }

    private fun sendBack() {
        web.evaluateJavascript(navigationBack, null)
    }
}
