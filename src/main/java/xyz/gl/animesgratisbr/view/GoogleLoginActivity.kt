/*
 * Runs Google sign-in as a screen of its own. It launches the sign-in intent once, and the outcome
 * decides what is stored and what its caller gets back. The account's email goes to
 * PreferenceStore for the Drive sync, and an account without an email stores an empty string.
 */
package xyz.gl.animesgratisbr.view

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive
import unnamed.PreferenceStore

/** Signs in with Google, keeps the account's email and finishes with RESULT_OK, or RESULT_CANCELED when sign-in fails. */
class GoogleLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Drive scope is asked here so that SyncGoogleDriveService's silent sign-in gets it.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Drive.SCOPE_APPFOLDER)
            .build()
        // Once: a recreated activity keeps waiting for the same sign-in
        if (savedInstanceState == null) startActivityForResult(GoogleSignIn.getClient(this, options).signInIntent, REQUEST_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any activity result is read as the sign-in's answer. A cancelled or failed sign-in
        // arrives through the failure listener, so the caller still gets a result in both cases.
        GoogleSignIn.getSignedInAccountFromIntent(data)
            .addOnSuccessListener { account ->
                PreferenceStore.setEmailSyncGoogleDrive(account.email ?: "")
                setResult(RESULT_OK)
                finish()
            }
            .addOnFailureListener {
                setResult(RESULT_CANCELED)
                finish()
            }
    }

    companion object {
        private const val REQUEST_SIGN_IN = 1
    }
}
