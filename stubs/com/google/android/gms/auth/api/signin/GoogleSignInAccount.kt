// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (play-services-auth, which no registry here serves): an account known by its email.
package com.google.android.gms.auth.api.signin

/**
 * Holds only the email in this stub; Play services' account also carries id, name and tokens.
 */
class GoogleSignInAccount internal constructor(val email: String?)
