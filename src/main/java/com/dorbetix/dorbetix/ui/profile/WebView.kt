/*
 * Shows a web page full-screen inside the app and lets in-page steps be undone with the back key
 * before falling back to normal back handling. Each emission of presenter.showView, a URL paired
 * with headers, configures the web client and then loads that URL with the merged headers. After
 * each page finishes, the navigation_handler script is injected. The page can call button.next()
 * and button.previous(), which move historySize. handleBack runs the navigation_back script while
 * historySize is nonzero and otherwise defers to the base handleBack.
 */
package com.dorbetix.dorbetix.ui.profile

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.profile.WebPresenter

import io.reactivex.android.schedulers.AndroidSchedulers

class WebView : BaseView<WebPresenter>() {
    private lateinit var web: android.webkit.WebView
    private lateinit var progressBar: ProgressBar

    private lateinit var client: WebViewClient
    /**
     * Counts in-page steps reported by the page; zero means back goes to the base handling.
     */
    private var historySize = 0

    private lateinit var navigationBack: String
    private lateinit var navigationHandler: String
    private val additionalHeaders = mutableMapOf<String, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_link, container, false)
        setFullscreen(view)
        web = view.findViewById(R.id.web) as android.webkit.WebView
        progressBar = view.findViewById(R.id.progress) as ProgressBar
        // Acts on key-up only, so one press triggers once; the down event and any other key return
        // false and reach the WebView.
        web.setOnKeyListener { _, keyCode, event -> if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) handleBack() else false }
        subscriptions()
        return view
    }

    private fun subscriptions() {
        addDisposables(presenter.showView.observeOn(AndroidSchedulers.mainThread()).subscribe({
            setupClient(it.second)
            // setupClient runs first so the headers from this emission are already in
            // additionalHeaders when loadUrl sends them.
            web.loadUrl(it.first, additionalHeaders)
        }) { it.log(this::class.simpleName ?: "Anonymous") })
    }

    private fun setupClient(headers: Map<String, String>) {
        navigationBack = presenter.javascript(R.raw.navigation_back)
        navigationHandler = presenter.javascript(R.raw.navigation_handler)

        // Headers are merged and never cleared, so a later emission keeps earlier keys unless it
        // overwrites them.
        additionalHeaders.putAll(headers)

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        client = object : WebViewClient() {

            init {
                // The spinner is shown when the client is built, just before loadUrl, and is
                // hidden again in onPageFinished.
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Injected on every finished page, because a new page load drops previously
                // evaluated scripts.
                view?.evaluateJavascript(navigationHandler, null)
                progressBar.visibility = View.GONE
            }
        }
        web.webViewClient = client
        web.webChromeClient = WebChromeClient()
        // The page reports its in-page navigation steps so that back can be handled inside it
        web.addJavascriptInterface(object {
            @JavascriptInterface
            fun next() {
                historySize += 1
            }

            @JavascriptInterface
            fun previous() {
                historySize -= 1
            }
        }, "button")
    }

    override fun handleBack(): Boolean {
        // Example: after next() twice and previous() once, historySize is 1, so back runs the page
        // script and returns true to consume the event.
        return if (historySize == 0)
            super.handleBack()
        else {
            sendBack()
            true
        }
    }

    private fun sendBack() {
        web.evaluateJavascript(navigationBack, null)
    }

    @Suppress("DEPRECATION")
    private fun setFullscreen(view: View) {

        // Immersive sticky hides the status and navigation bars and lets them reappear briefly on
        // a swipe; the layout flags keep content laid out as if the bars were hidden.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        view.systemUiVisibility = uiOptions
    }
}
