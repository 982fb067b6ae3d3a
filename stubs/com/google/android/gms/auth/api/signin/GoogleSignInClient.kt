// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient
// (play-services-auth, which no registry here serves); see GoogleSignIn for who is signed in.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.tasks.Task

class GoogleSignInClient internal constructor(private val context: Context) {

    val signInIntent: Intent get() = Intent(context, SignInHubActivity::class.java)

    /**
     * Only reads the stored account here; Play services may refresh it online.
     */
    fun silentSignIn(): Task<GoogleSignInAccount> = GoogleSignIn.silentSignIn(context)
}
