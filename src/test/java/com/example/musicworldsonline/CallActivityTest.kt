/*
 * Starts CallActivity with string extras and plays the page's part by hand. Robolectric's WebView
 * renders nothing, so pageLoaded fires the client's onPageFinished itself. The test then answers
 * the evaluated script through its stored callback. Assertions read the shadow's last loaded URL
 * and last evaluated script.
 */
package com.example.musicworldsonline

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The call screen loads the call page, answers its call and finishes once the script has answered. */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    /**
     * Each pair becomes a string extra; setup() takes the activity through create, start and
     * resume.
     */
    private fun start(vararg extras: Pair<String, String>): CallActivity {
        val intent = Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } }
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    }

    private fun CallActivity.web() = shadowOf(findViewById<WebView>(R.id.webView))

    /**
     * Passes the last loaded URL, so the client sees the call page as the one that finished.
     */
    private fun CallActivity.pageLoaded() = apply { web().webViewClient.onPageFinished(findViewById(R.id.webView), web().lastLoadedUrl) }

    @Test
    fun acceptLoadsCallPageRunsHandlerAndFinishesWhenAnswered() {
        val activity = start("action" to "accept", "caller" to "Anna")
        assertEquals("https://app.example/messenger-call", activity.web().lastLoadedUrl)
        // Loading alone evaluates nothing; the handler waits for onPageFinished.
        assertNull(activity.web().lastEvaluatedJavascript)
        activity.pageLoaded()
        assertEquals("javascript:handleIncomingCall(\"Anna\", true)", activity.web().lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)
        // Any answer from the script, here the string null, is enough to finish the screen.
        activity.web().lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun declinePassesFalseAndMissingCallerRunsNothing() {
        assertEquals("javascript:handleIncomingCall(\"Anna\", false)", start("action" to "decline", "caller" to "Anna").pageLoaded().web().lastEvaluatedJavascript)
        // pageLoaded is not called here, so the check is only that setup without a caller
        // evaluates nothing and leaves the screen open.
        val withoutCaller = start("action" to "accept")
        assertNull(withoutCaller.web().lastEvaluatedJavascript)
        assertFalse(withoutCaller.isFinishing)
    }
}
