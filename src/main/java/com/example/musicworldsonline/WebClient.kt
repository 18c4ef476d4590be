package com.example.musicworldsonline

import android.webkit.WebView
import android.webkit.WebViewClient

class WebClient(private val activity: MainActivity) : WebViewClient() {
    /**
     * A script evaluated before a page loads does not stay in it: the interceptor goes into each
     * page once it has loaded.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        activity.injectNotificationInterceptor()
    }
}
