// Stand-in for Google Play services' sign-in screen (play-services-auth, which no registry here
// serves): asks for an email, signs that account in and returns it as the extra
// "googleSignInAccount"; going back cancels.
package com.google.android.gms.auth.api.signin.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.auth.api.signin.GoogleSignIn

class SignInHubActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = EditText(this).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val ok = Button(this).apply { setText(android.R.string.ok) }
        ok.setOnClickListener {
            val text = email.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            GoogleSignIn.setSignedInAccount(this, text)
            setResult(RESULT_OK, Intent().putExtra("googleSignInAccount", text))
            finish()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(email)
            addView(ok)
        })
    }
}
