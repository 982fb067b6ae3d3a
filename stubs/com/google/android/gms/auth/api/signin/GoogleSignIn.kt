// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn
// (play-services-auth, which no registry here serves). It signs in nobody by itself: the signed-in
// account is the email last given to setSignedInAccount (by the stand-in sign-in screen
// internal.SignInHubActivity, or a test), kept in the app's SharedPreferences; with none, sign-in
// tasks fail. The sign-in screen's result carries the email as the extra "googleSignInAccount".
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    private const val SIGN_IN_REQUIRED = 4
    private const val SIGN_IN_CANCELLED = 12501

    /**
     * The options are dropped in this stub, so every client behaves alike; Play services builds
     * its sign-in request from them.
     */
    @JvmStatic
    fun getClient(context: Context, @Suppress("UNUSED_PARAMETER") options: GoogleSignInOptions) =
        GoogleSignInClient(context.applicationContext)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("googleSignInAccount")
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        return Tasks.forResult(GoogleSignInAccount(email))
    }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        storage(context).getString("email", null)?.let { GoogleSignInAccount(it) }

    /** Stand-in only: signs in the account with this email, or signs out with null. */
    @JvmStatic
    fun setSignedInAccount(context: Context, email: String?) {
        storage(context).edit().putString("email", email).commit()
    }

    internal fun silentSignIn(context: Context): Task<GoogleSignInAccount> {
        val account = getLastSignedInAccount(context)
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_REQUIRED)))
        return Tasks.forResult(account)
    }

    private fun storage(context: Context) =
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)
}
