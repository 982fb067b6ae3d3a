// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (play-services-auth, which no registry here serves): the options are accepted and not used.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor() {

    class Builder(@Suppress("UNUSED_PARAMETER") options: GoogleSignInOptions) {
        fun requestEmail() = this
        fun requestId() = this
        fun requestProfile() = this
        fun requestScopes(@Suppress("UNUSED_PARAMETER") scope: Scope, @Suppress("UNUSED_PARAMETER") vararg scopes: Scope) = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
