/*
 * Wraps a GoogleSignInClient for one activity. startGoogleSignIn sends its sign-in intent through
 * a caller-supplied launcher. Whatever data that launcher's result brings back goes to
 * handleGoogleSignInResult, which turns it into an account or an exception for the given
 * listeners.
 */
package com.example.musicworldsonline.utils

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import timber.log.Timber

/**
 * Google sign-in through Play services' GoogleSignInClient (default sign-in, with email).
 */
class AuthManager(activity: Activity) {
    /**
     * Built once per manager, so every sign-in started through it uses the same default options
     * with email added.
     */
    private val googleSignInClient = GoogleSignIn.getClient(
        activity,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
    )

    fun startGoogleSignIn(launcher: ActivityResultLauncher<Intent>) {
        Timber.d("Запуск входа через Google")
        launcher.launch(googleSignInClient.signInIntent)
    }

    fun handleGoogleSignInResult(
        data: Intent?,
        onSuccess: OnSuccessListener<GoogleSignInAccount>,
        onFailure: OnFailureListener
    ) {
        // A null or account-less intent fails the Task, so onFailure runs. Listeners added without
        // an executor run on the main thread.
        GoogleSignIn.getSignedInAccountFromIntent(data)
            .addOnSuccessListener(onSuccess)
            .addOnFailureListener(onFailure)
    }
}
