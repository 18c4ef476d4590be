/*
 * Launches MainActivity once per test with a site cookie, so no sign-in starts. It then acts as
 * Android, the WebView or the page would: key events, menu clicks, chooser results, client
 * callbacks and calls into the JavaScript bridges. Results are read from Robolectric shadows: the
 * WebView's history and evaluated script, the notification channels used, toasts, dialogs and the
 * content resolver. One shadow stands in for the WebView provider's parsing of a file chooser's
 * result.
 */
package com.example.musicworldsonline

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.onesignal.OneSignal
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity as Robolectric starts it, driven as Android or the page would. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.WebViewProviderFileChooser::class])
class MainActivityTest {
    /** The WebView provider's part, which Robolectric leaves out: the chosen file of a chooser's result. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class WebViewProviderFileChooser {
        /**
         * Robolectric calls this static in place of FileChooserParams.parseResult: an OK result
         * with a data Uri gives a one-element array, anything else gives null.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    private val activity = launchMain().get()
    private val shadow = activity.webViewShadow()

    /**
     * A set of channel ids across all posted notifications, so assertions check which channels
     * were used, not how often.
     */
    private fun channels() = shadowOf(activity.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.channelId }.toSet()

    /**
     * The bridge objects are looked up by their page name and their method is called by
     * reflection. Exactly one method of that name must exist, and every argument is a String.
     */
    private fun bridge(name: String, method: String, vararg args: String) {
        val bridge = shadow.getJavascriptInterface(name)
        bridge.javaClass.methods.single { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    @Test
    fun backKeyGoesBackInHistory() {
        // Two entries make canGoBack true, so the back key must be consumed and turn into exactly
        // one goBack.
        shadow.pushEntryToHistory("https://app.example")
        shadow.pushEntryToHistory("https://app.example/messages")
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadow.goBackInvocations)
    }

    @Test
    fun debugMenuShowsTestNotifications() {
        // Item 1 alone must post on the calls channel; items 2 and 3 add the messages and default
        // channels.
        shadowOf(activity).clickMenuItem(1)
        assertEquals(setOf("calls"), channels())
        shadowOf(activity).clickMenuItem(2)
        shadowOf(activity).clickMenuItem(3)
        assertEquals(setOf("calls", "messages", "default"), channels())
    }

    @Test
    fun fileChooserHandsChosenUriOrNullToPage() {
        val chosen = mutableListOf<Array<Uri>?>()
        // A minimal chooser request for images whose createIntent is the intent the activity is
        // expected to launch.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val uri = Uri.parse("content://media/external/images/media/5")
        // The first round returns an OK result with a Uri, the second a cancel with no data. The
        // page's callback must receive the Uri array, then null.
        for (result in listOf(Intent().setData(uri), null)) {
            shadow.webChromeClient.onShowFileChooser(activity.webView, ValueCallback { chosen.add(it) }, params)
            // startedForResult drains the shadow's queue, so each round sees only the chooser it
            // just launched.
            val chooser = activity.startedForResult().single()
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(activity).receiveResult(chooser.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertArrayEquals(arrayOf(uri), chosen[0])
        assertNull(chosen[1])
    }

    @Test
    fun pageHooksInjectInterceptorAndGrantCallDevices() {
        // onPageFinished must evaluate the interceptor script, which is recognized by a text it
        // contains.
        shadow.webViewClient.onPageFinished(activity.webView, "https://app.example/messages")
        assertTrue(shadow.lastEvaluatedJavascript.contains("Enhanced notification interceptor initialized"))

        var granted: Array<String>? = null
        // A request for camera and microphone only; both must be granted in the order asked.
        shadow.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://app.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
    }

    @Test
    fun androidInterfaceNotifiesByTypeOrWordsAndShowsMessages() {
        val page = shadow.getJavascriptInterface("AndroidInterface") as MainActivity.AndroidJavaScriptInterface
        // What the in-app message listener passes: the title and the options as JSON.
        page.handleNotification("Anna", """{"body":"Привет"}""")
        assertEquals(setOf("messages"), channels())
        // What the interceptor passes for a call: a localized title and the type.
        page.handleNotification("Входящий видео звонок", """{"body":"Anna","type":"call"}""")
        assertEquals(setOf("messages", "calls"), channels())
        page.handleNotification("Входящий звонок", """{"body":"Video call from Anna"}""")
        page.handleNotification("New notification", """{"body":"Update"}""")
        // After the generic title, the default channel must have been used too.
        assertEquals(setOf("messages", "calls", "default"), channels())

        page.showInAppMessage("Title", "Body")
        // Lets any work queued on the main looper run before the latest dialog is looked up.
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // getDeviceId must return the ANDROID_ID that Settings.Secure holds.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        assertEquals("device-1", page.getDeviceId())
    }

    @Test
    fun oneSignalInterfaceAnswersPageAndSetsTags() {
        // The argument is the name of a page function; after idle, the bridge must have evaluated
        // it with the push subscription id quoted as its one argument.
        bridge("OneSignalInterface", "getOneSignalUserId", "onId")
        idle()
        assertEquals("onId('${OneSignal.User.pushSubscription.id}')", shadow.lastEvaluatedJavascript)
        // The tag must reach OneSignal's user tags under the given key.
        bridge("OneSignalInterface", "sendOneSignalTag", "genre", "jazz")
        assertEquals("jazz", OneSignal.User.getTags()["genre"])
    }

    @Test
    fun downloadImageSavesToPicturesOrShowsError() {
        // Port 0 lets the system pick a free port; the server answers the one path with three
        // known bytes.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/image.jpg") { it.sendResponseHeaders(200, 3); it.responseBody.use { body -> body.write(byteArrayOf(1, 2, 3)) } }
            start()
        }
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The shadow resolver numbers inserted rows from 1, so the first image saved into the
        // collection writes into this stream.
        resolver.registerOutputStream(Uri.withAppendedPath(collection, "1"), saved)
        // The WebView calls its bridges on a thread of its own.
        fun download(url: String) {
            // Runs the bridge on a separate thread and waits for it, then idles the main looper so
            // any toast it posted is shown.
            Thread { bridge("AndroidDownloader", "downloadImage", url) }.apply { start(); join() }
            idle()
        }
        download("http://localhost:${server.address.port}/image.jpg")
        server.stop(0)
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.toByteArray())
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast())
        // A file of the app's own is no web image: nothing of it reaches the pictures.
        download(File(activity.filesDir, "private.txt").apply { writeText("secret") }.toURI().toString())
        // The file: download must insert no second row and must end in the error toast.
        assertEquals(1, resolver.insertStatements.size)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка при скачивании изображения"))
    }

    @Test
    fun deniedCameraShowsToast() {
        // A denied camera grant must bring up the toast about video calls.
        activity.onRequestPermissionsResult(123, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Для работы видеозвонков необходим доступ к камере", ShadowToast.getTextOfLatestToast())
    }
}
