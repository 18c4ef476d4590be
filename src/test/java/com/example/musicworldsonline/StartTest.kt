/*
 * Starts MainActivity from the launcher intent that the package manager resolves, with a site
 * cookie set. It checks the Application class, the action bar, the WebView's settings, its clients
 * and bridges, the first URL loaded and the camera permission request. It also checks that the
 * WebView's page survives a save and restore of instance state.
 */
package com.example.musicworldsonline

import android.Manifest
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher intent starts the app, as Android would; this is the app's start here. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsAppAndLoadsSiteWithCookies() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's Application class must be the one Robolectric created.
        assertTrue(app is MusicWorldsApp)
        CookieManager.getInstance().setCookie("https://app.example", "session=1")
        // Resolving the launcher intent also checks that the manifest declares a launcher activity
        // for the package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        assertNotNull(activity.supportActionBar)
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val shadow = shadowOf(webView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadow.webViewClient is WebClient)
        assertTrue(shadow.webChromeClient is ChromeClient)
        listOf("AndroidInterface", "OneSignalInterface", "AndroidDownloader").forEach {
            assertNotNull(it, shadow.getJavascriptInterface(it))
        }
        assertEquals("https://app.example", shadow.lastLoadedUrl)
        // The camera must be among the permissions asked for on start.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        // With cookies no sign-in starts.
        idle()
        assertEquals(emptyList<Any>(), activity.startedForResult())
    }

    @Test
    fun recreatedActivityKeepsItsPage() {
        val saved = Bundle()
        // History is pushed before saving, so the bundle holds the messages page, and the new
        // activity must restore it as its current URL.
        launchMain().apply { get().webViewShadow().pushEntryToHistory("https://app.example/messages") }.saveInstanceState(saved)
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get().findViewById<WebView>(R.id.webView)
        assertEquals("https://app.example/messages", webView.url)
    }
}
