/*
 * Routes all logging to two android.util.Log calls: messages at debug level, and throwables at
 * error level with their stack trace. The other names only forward to those two.
 */
package unnamed

import android.util.Log

/** The app's one logger, on android.util.Log. */
object AppLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun log(e: Throwable) {
        Log.e("AppLogger", e.toString(), e)
    }

    fun logDebug(tag: String, message: String) = log(tag, message)
    /**
     * Logs at debug level like the others; it does not call Log.wtf.
     */
    fun wtf(tag: String, message: String) = log(tag, message)
    fun logError(e: Throwable) = log(e)
    fun logException(e: Throwable) = log(e)
    fun printException(e: Throwable) = log(e)
}

/**
 * Lets any throwable log itself, as in e.log().
 */
fun Throwable.log() = AppLogger.log(this)
