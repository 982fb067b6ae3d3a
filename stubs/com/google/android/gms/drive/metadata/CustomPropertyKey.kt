// Stand-in for Google Play services' Drive API (play-services-drive, which no registry here serves):
// CustomPropertyKey, the key of one of a file's custom properties.
package com.google.android.gms.drive.metadata

/**
 * Accepts any key and visibility in this stub, while Drive's class checks both.
 */
data class CustomPropertyKey(val key: String, val visibility: Int) {
    companion object {
        const val PRIVATE = 1
    }
}
