/*
 * Each test starts MainActivity with no cookie and captures the one sign-in activity it launches.
 * It then delivers a result for that intent by hand. Success must load the site, an OK result
 * without an account must reach the failure toast, and a cancel must start sign-in again.
 */
package com.example.musicworldsonline

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/**
 * Without cookies Google's sign-in starts; Play services' sign-in screen is the host's part,
 * so each test hands back the result that it would.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var activity: MainActivity
    private lateinit var signIn: ShadowActivity.IntentForResult

    @Before
    fun startWithoutCookies() {
        // cookie = false is what makes the activity start sign-in on launch.
        activity = launchMain(cookie = false).get()
        val started = activity.startedForResult()
        // Permission requests are filtered out by startedForResult, so exactly one launch, the
        // sign-in screen, must remain.
        assertEquals(1, started.size)
        signIn = started.single()
        assertTrue(signIn.intent.component!!.className.endsWith("SignInHubActivity"))
    }

    private fun answer(resultCode: Int, data: Intent?) {
        // Blanking the page first means a later site URL can only come from the success callback.
        activity.webView.loadUrl("about:blank")
        shadowOf(activity).receiveResult(signIn.intent, resultCode, data)
        // Lets the sign-in Task's listeners, which post to the main looper, run before the
        // assertions.
        idle()
    }

    @Test
    fun accountLoadsSite() {
        val account = GoogleSignInAccount.fromAccount(Account("artist@example.com", "com.google"))
        // The account goes in the extra the sign-in result is read from.
        answer(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertEquals("https://app.example", activity.webViewShadow().lastLoadedUrl)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("artist@example.com"))
    }

    @Test
    fun resultWithoutAccountReachesFailure() {
        // An OK result carrying no account must fail the Task and leave the blank page in place.
        answer(Activity.RESULT_OK, Intent())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка входа через Google"))
        assertEquals("about:blank", activity.webViewShadow().lastLoadedUrl)
    }

    @Test
    fun cancelShowsToastAndStartsAgain() {
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("Вход отменен. Попробуйте снова", ShadowToast.getTextOfLatestToast())
        // A cancel must launch the same sign-in component once more.
        assertEquals(signIn.intent.component, activity.startedForResult().single().intent.component)
    }
}
