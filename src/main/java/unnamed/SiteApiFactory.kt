/*
 * Builds a Retrofit service whose OkHttp client has a fresh CookieManager that accepts all
 * cookies, a logging interceptor set to log nothing, and the caller's network interceptors. Every
 * call makes a new client and a new cookie store. A caller that wants cookies to carry across
 * requests must keep the returned service, as SiteApi's map and YayAnimesApi's lazy field do.
 */
package unnamed

import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/** Builds a site's Retrofit [api] on [baseUrl] with a client of its own in-memory cookie jar and the given network [interceptors]. */
fun <T> createSiteApi(baseUrl: String, api: Class<T>, vararg interceptors: Interceptor): T {
    val cookieManager = CookieManager()
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    val logging = HttpLoggingInterceptor()
    // NONE logs nothing; raise the level to trace traffic.
    logging.level = HttpLoggingInterceptor.Level.NONE
    val client = OkHttpClient.Builder()
    // Network interceptors, so that they see the headers that OkHttp adds (the jar's cookies)
    interceptors.forEach { client.addNetworkInterceptor(it) }
    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(client.addInterceptor(logging).cookieJar(JavaNetCookieJar(cookieManager)).build())
        .build()
        .create(api)
}
