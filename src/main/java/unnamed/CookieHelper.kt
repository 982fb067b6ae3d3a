/*
 * Keeps a cookie string and a user agent per source url in thread-safe maps, and builds OkHttp
 * interceptors that add them. The WebView side stores values with the setters, and a client built
 * with interceptor(url) reads them on each request. A Cookie header already on the request is kept
 * first and joined with "; ", so "a=1" plus a kept "cf=2" becomes "a=1; cf=2".
 */
package unnamed

import okhttp3.Interceptor
import java.util.concurrent.ConcurrentHashMap

/**
 * The cookie and user agent that a source's WebView got, kept under the source's url for the
 * source's own client to send.
 */
object CookieHelper {
    /**
     * Keyed by the exact url string. A url with a trailing slash is a different key.
     */
    private val cookies = ConcurrentHashMap<String, String>()
    private val userAgents = ConcurrentHashMap<String, String>()

    fun setCookie(cookie: String, url: String) { cookies[url] = cookie }
    /**
     * An unset url gives "", which the interceptor treats as nothing to add.
     */
    fun getCookie(url: String): String = cookies[url] ?: ""
    fun setUserAgent(userAgent: String, url: String) { userAgents[url] = userAgent }
    fun getUserAgent(url: String): String = userAgents[url] ?: ""

    /** Adds the kept cookie and user agent of [url] to each request of a client. */
    fun interceptor(url: String) = Interceptor { chain ->
        val request = chain.request().newBuilder()
        // Joined to the cookies of the client's own jar
        getCookie(url).takeIf { it.isNotEmpty() }?.let { request.header("Cookie", listOfNotNull(chain.request().header("Cookie"), it).joinToString("; ")) }
        // Replaces any User-Agent the request already had, and only when a value is kept.
        getUserAgent(url).takeIf { it.isNotEmpty() }?.let { request.header("User-Agent", it) }
        // Sends the rebuilt request, with any added headers, down the chain.
        chain.proceed(request.build())
    }
}
