/*
 * Dialog that loads the given url into a WebView with JavaScript enabled and closes when its
 * positive button is tapped.
 */
package com.dorbetix.dorbetix.ui.custom

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.dorbetix.dorbetix.R

class MarketingDialog constructor(context: Context?, private val url: String):
    BaseDialog(context) {
    override var layoutRes = R.layout.dialog_marketing
    private lateinit var web : WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = findViewById(R.id.dialogWeb)
        web.settings.javaScriptEnabled = true
        web.settings.setSupportMultipleWindows(false)
        // A plain WebViewClient keeps followed links inside this WebView rather than handing them
        // to another app.
        web.webViewClient = WebViewClient()
        web.webChromeClient = WebChromeClient()
        web.loadUrl(url)

        findViewById<Button>(R.id.dialogPositive).setOnClickListener {
            dismiss()
        }
    }
}
