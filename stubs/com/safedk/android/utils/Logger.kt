// Stand-in for SafeDK's com.safedk.android.utils.Logger (SafeDK's SDK, which no public registry serves):
// only the one call the app makes, writing to the Android log.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(message: String) {
        Log.d("SafeDK", message)
    }
}
