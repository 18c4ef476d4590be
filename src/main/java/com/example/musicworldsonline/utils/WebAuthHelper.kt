package com.example.musicworldsonline.utils

import android.webkit.WebView
import com.example.musicworldsonline.MainActivity

class WebAuthHelper(private val activity: MainActivity, private val webView: WebView) {
    /**
     * Called from initializeWebView, before onCreate registers signInLauncher: posted to the
     * WebView, so sign-in starts once onCreate is done.
     */
    fun startGoogleAuth() {
        webView.post { activity.authManager.startGoogleSignIn(activity.signInLauncher) }
    }
}
