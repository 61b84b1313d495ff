/*
 * Shows a web page with JavaScript enabled, loaded with extra headers from the presenter, and lets
 * system back step through the page's own navigation. Two scripts are read from raw resources
 * once, in onCreateView. The handler script runs after each page finishes. The page then calls
 * next and previous on the "button" bridge to keep historySize. handleBack checks historySize
 * before running the back script.
 */
package com.dorbetix.dorbetix.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BaseView
import com.dorbetix.dorbetix.workflows.profile.AboutPresenter
import kotlinx.android.synthetic.main.view_about.view.*

class AboutView: BaseView<AboutPresenter>() {

  private lateinit var web: WebView
  private lateinit var client: WebViewClient
  private lateinit var progressBar: ProgressBar
  // Count of in-page forward steps. Only the JavaScript bridge raises or lowers it, and zero means
  // back leaves the screen.
  private var historySize = 0
  private lateinit var navigationBack: String
  private lateinit var navigationHandler: String
  private val additionalHeaders = mutableMapOf<String, String>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup,
    savedViewState: Bundle?): View {
    val root = inflater.inflate(R.layout.view_about, container, false)

    root.close.setOnClickListener { presenter.handleBack() }
    navigationBack = presenter.javascript(R.raw.navigation_back)
    navigationHandler = presenter.javascript(R.raw.navigation_handler)
    additionalHeaders.putAll(presenter.additionalHeaders())

    web = root.about_web
    progressBar = root.aboutview_loading
    web.settings.javaScriptEnabled = true

    client = object : WebViewClient() {
      // Runs once, when the client is built, not on every page start; onPageFinished hides the bar
      // again.
      init {
        progressBar.visibility = View.VISIBLE
      }
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?):
        Boolean {
        // A null request gives a null uri, whose string "null" matches neither prefix, so the
        // WebView loads it as usual.
        val uri = request?.url
        // mailto: and tel: links open the system mail or dialer intent with the same URI.
        // Returning true keeps the WebView from loading them.
        if (uri.toString().startsWith("mailto:")) {
          startActivity(Intent(Intent.ACTION_SENDTO, uri))
          return true
        } else if (uri.toString().startsWith("tel:")) {
          startActivity(Intent(Intent.ACTION_DIAL, uri))
          return true
        }
        return false
      }
      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Installs the navigation handler again on every finished page, so each new page reports
        // its steps to the bridge.
        view?.evaluateJavascript(navigationHandler, null)
        progressBar.visibility = View.GONE
      }
    }
    web.webViewClient = client
    web.webChromeClient = WebChromeClient()

    // Page scripts report forward/back navigation so the back button can step through web history
    web.addJavascriptInterface(object : Any() {
      @JavascriptInterface
      fun next() {
        historySize++
      }

      @JavascriptInterface
      fun previous() {
        historySize--
      }
    }, "button")
    web.loadUrl(getString(R.string.about_page_url), additionalHeaders)
    return root
  }

  // Example: after two next() calls and one previous(), historySize is 1, so back runs the back
  // script and returns true instead of closing the screen.
  override fun handleBack() =
    if (historySize == 0) {
      super.handleBack()
    } else {
      sendBack()
      true
    }

  private fun sendBack() {
    web.evaluateJavascript(navigationBack, null)
  }
}
