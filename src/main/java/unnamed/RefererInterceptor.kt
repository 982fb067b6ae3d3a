/*
 * Adds a fixed header to every request that passes through OkHttp's interceptor chain, with a
 * Referer and an Origin subclass. A request that already carries the header keeps its own value.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/** Sends [value] as header [name] on every request through the client that does not name its own. */
open class HeaderInterceptor(private val name: String, private val value: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(if (request.header(name) != null) request else request.newBuilder().header(name, value).build())
    }
}

class RefererInterceptor(referer: String) : HeaderInterceptor("Referer", referer)

class OriginInterceptor(origin: String) : HeaderInterceptor("Origin", origin)
