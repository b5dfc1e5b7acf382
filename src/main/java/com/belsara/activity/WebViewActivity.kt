package com.belsara.activity

import android.annotation.SuppressLint
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import com.belsara.base.RiceBaseActivity
import com.belsara.klubrun.R
import com.belsara.view.RiceToolbar

/**
 * 网页：extras "title"显示在标题栏，"url"在WebView中打开。With "textX" true the "url" extra may
 * carry the page text itself (an agreement), which is shown as HTML unless it is a web address.
 * Links pass to the system, as WebView does without a client.
 */
open class WebViewActivity : RiceBaseActivity() {

    private lateinit var webView: WebView

    /** true keeps links inside this page and lets Back walk its history. */
    protected open val inApp = false

    override fun getLayoutId(): Int = R.layout.rice_activity_webview

    override fun getIntentData() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        findViewById<RiceToolbar>(R.id.riceToolbar).title = intent.getStringExtra("title") ?: ""
        webView = findViewById(R.id.riceWebView)
        webView.settings.javaScriptEnabled = true
        // A client that overrides nothing keeps every link in this WebView.
        if (inApp) webView.webViewClient = WebViewClient()
        val url = intent.getStringExtra("url") ?: ""
        if (intent.getBooleanExtra("textX", false) && !URLUtil.isNetworkUrl(url)) {
            webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null)
        } else {
            webView.loadUrl(url)
        }
    }

    override fun onBackPressed() {
        if (inApp && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun clear() {
        webView.destroy()
    }
}
