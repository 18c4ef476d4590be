/*
 * Builds notification-tap intents that carry only a notification_type extra and checks which page
 * MainActivity shows. On a cold start the type picks the URL loaded first. While running,
 * newIntent loads the call or messages page, and any other type reloads.
 */
package com.example.musicworldsonline

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A notification's tap opens the page of its type, on a cold start and while running. */
@RunWith(RobolectricTestRunner::class)
class NotificationIntentTest {
    /**
     * ACTION_MAIN with a notification_type extra is all a tap intent needs here.
     */
    private fun tap(type: String) = Intent(Intent.ACTION_MAIN).putExtra("notification_type", type)

    @Test
    fun coldStartOpensPageOfType() {
        assertEquals("https://app.example/messenger-call", launchMain(tap("call")).get().webViewShadow().lastLoadedUrl)
        assertEquals("https://app.example/messages", launchMain(tap("message")).get().webViewShadow().lastLoadedUrl)
    }

    @Test
    fun newIntentOpensPageOfTypeOrReloads() {
        val controller = launchMain()
        val shadow = controller.get().webViewShadow()
        controller.newIntent(tap("message"))
        assertEquals("https://app.example/messages", shadow.lastLoadedUrl)
        controller.newIntent(tap("call"))
        assertEquals("https://app.example/messenger-call", shadow.lastLoadedUrl)
        // The count is taken just before the default tap, so exactly one more reload is expected.
        val reloads = shadow.reloadInvocations
        controller.newIntent(tap("default"))
        assertEquals(reloads + 1, shadow.reloadInvocations)
    }
}
