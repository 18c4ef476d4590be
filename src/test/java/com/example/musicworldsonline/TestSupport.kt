package com.example.musicworldsonline

import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android does, with or without a cookie for the site. */
fun launchMain(intent: Intent = Intent(Intent.ACTION_MAIN), cookie: Boolean = true): ActivityController<MainActivity> {
    if (cookie) CookieManager.getInstance().setCookie("https://app.example", "session=1")
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.webViewShadow(): ShadowWebView = shadowOf(findViewById<WebView>(R.id.webView))

/** The activities that MainActivity started for a result, permission requests left out. */
fun MainActivity.startedForResult(): List<ShadowActivity.IntentForResult> =
    generateSequence { shadowOf(this).nextStartedActivityForResult }
        .filter { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        .toList()
