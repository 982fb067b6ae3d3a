/*
 * Wraps Kotlin Regex look-ups so that callers get strings instead of nullable matches, and builds
 * a few helpers on them: a quality number, a url's host and a url-encoded form body. Every helper
 * compiles its pattern anew on each call. The String extensions at the end forward to the same
 * functions.
 */
package unnamed

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Regex look-ups on page text. Nothing here throws for a missing match: it gives the default
 * ("" unless one is given).
 */
object RegexUtils {

    /** The first match of [pattern] in [text], or [defaultValue]. */
    fun findFirstOrDefault(text: String, pattern: String, defaultValue: String): String =
        Regex(pattern).find(text)?.value ?: defaultValue

    /** Group [group] of the first match of [pattern] in [text], or [defaultValue]. */
    fun findGroupOrDefault(text: String, pattern: String, group: Int, defaultValue: String): String =
        Regex(pattern).find(text)?.groups?.get(group)?.value ?: defaultValue

    /**
     * findMatch, find and the String extensions all end in this function or in findGroup, so a
     * change to either of those two changes all of them.
     */
    fun findFirst(text: String, pattern: String): String = findFirstOrDefault(text, pattern, "")
    fun findMatch(text: String, pattern: String): String = findFirst(text, pattern)
    fun find(text: String, pattern: String): String = findFirst(text, pattern)
    fun find(text: String, pattern: String, group: Int): String = findGroup(text, pattern, group)
    fun findGroup(text: String, pattern: String, group: Int, defaultValue: String = ""): String = findGroupOrDefault(text, pattern, group, defaultValue)

    /** The first number in [text], e.g. 720 for "720p", or [defaultValue] when it has none. */
    fun parseQuality(text: String, defaultValue: Int): Int = findFirst(text, "\\d+").toIntOrNull() ?: defaultValue

    /** The host of [url] ("//host/..." included), or "" when it has none. */
    fun getHost(url: String): String = findGroup(url, "//([^/?#:]+)", 1)

    /** A form body from an already encoded "a=1&b=2" string. */
    fun createFormBody(content: String): RequestBody =
        RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), content)
}

fun String.findGroup(pattern: String, group: Int): String = RegexUtils.findGroup(this, pattern, group)
fun String.firstMatch(pattern: String): String = RegexUtils.findFirst(this, pattern)
val String.host: String get() = RegexUtils.getHost(this)
