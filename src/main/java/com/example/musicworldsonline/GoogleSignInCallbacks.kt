/*
 * Listeners that AuthManager.handleGoogleSignInResult attaches to Play services' sign-in Task. On
 * success the site's root loads in MainActivity's WebView and a toast names the account. On
 * failure the exception is logged and shown in a longer toast.
 */
package com.example.musicworldsonline

import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import timber.log.Timber

/**
 * Without cookies nothing was loaded before sign-in: the site loads once the account is known.
 */
class GoogleSignInSuccessCallback(private val activity: MainActivity) : OnSuccessListener<GoogleSignInAccount> {
    override fun onSuccess(account: GoogleSignInAccount) {
        Timber.d("Вход через Google выполнен: %s", account.email)
        activity.webView.loadUrl("https://app.example")
        // Falls back to the email when the account has no display name.
        Toast.makeText(activity, "Вы вошли как ${account.displayName ?: account.email}", Toast.LENGTH_SHORT).show()
    }
}

class GoogleSignInFailureCallback(private val activity: MainActivity) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // If the exception has no message, the log and the toast both show the text null.
        Timber.e(e, "Ошибка входа через Google: %s", e.message)
        Toast.makeText(activity, "Ошибка входа через Google: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
