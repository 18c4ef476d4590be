/*
 * Drives AppFirebaseMessagingService directly, the way FCM would, and reads what it posts through
 * Robolectric's shadow NotificationManager. One case checks a call notification's channel and the
 * intent its tap sends. Another checks where title and body are taken from. The last checks that a
 * new token lands in shared preferences once MainActivity has run.
 */
package com.example.musicworldsonline

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FCM hands the service its messages and tokens. */
@RunWith(RobolectricTestRunner::class)
class AppFirebaseMessagingServiceTest {
    private val service = Robolectric.setupService(AppFirebaseMessagingService::class.java)
    private val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))

    /**
     * Each pair becomes a Bundle string entry, so data keys and gcm.n. notification keys are set
     * the same way.
     */
    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { entries.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun callMessageShowsNotificationThatOpensMainActivity() {
        service.onMessageReceived(message("type" to "call", "title" to "Anna", "body" to "Звонок"))
        val notification = notifications.getNotification(1)
        assertEquals("calls", notification.channelId)
        // The content intent's saved Intent is what a tap would send: it must name MainActivity
        // and carry type, title and body as extras.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("call", tap.getStringExtra("notification_type"))
        assertEquals("Anna", tap.getStringExtra("title"))
        assertEquals("Звонок", tap.getStringExtra("body"))
    }

    @Test
    fun titleAndBodyComeFromNotificationThenDataThenDefaults() {
        // The gcm.n. entries form the notification payload next to a data title and body of their
        // own; the payload's values must win.
        service.onMessageReceived(message(
            "gcm.n.e" to "1", "gcm.n.title" to "Payload", "gcm.n.body" to "Text",
            "type" to "message", "title" to "Data", "body" to "Data body"
        ))
        val fromPayload = shadowOf(notifications.getNotification(2))
        assertEquals("Payload", fromPayload.contentTitle)
        assertEquals("Text", fromPayload.contentText)

        // With no payload and no data title or body, the default channel and a fixed title are
        // expected.
        service.onMessageReceived(message("type" to "other"))
        val empty = notifications.getNotification(3)
        assertEquals("default", empty.channelId)
        assertEquals("New Message", shadowOf(empty).contentTitle)
    }

    @Test
    fun newTokenIsStoredOnceMainActivityHasRun() {
        // The token is checked only after MainActivity has run once, as the test's name sets out.
        launchMain()
        service.onNewToken("token-1")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fcm_token", Context.MODE_PRIVATE)
        assertEquals("token-1", prefs.getString("token", null))
    }
}
