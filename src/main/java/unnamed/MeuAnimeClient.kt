/*
 * Lazily builds one shared MeuAnimeApi on OkHttp, with the base URL taken from
 * AnimeSource.MEUANIME. A cookie jar backed by a CookieManager that accepts all cookies stores
 * cookies from responses and sends them back on later calls through the same instance. The logging
 * interceptor is attached but set to log nothing.
 */
package unnamed

import java.net.CookieManager
import java.net.CookiePolicy

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import okhttp3.JavaNetCookieJar

import xyz.gl.animesgratisbr.api.AnimeSource

object MeuAnimeClient {

    private var instance: MeuAnimeApi? = null

    /**
     * The getter is synchronized, so concurrent first calls build only one instance, and every
     * later call returns the cached one.
     */
    @get:Synchronized
    val api: MeuAnimeApi
        get() {
            if (instance == null) {
                val httpClientBuilder = OkHttpClient.Builder()

                val cookieManager = CookieManager()
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)

                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.NONE

                httpClientBuilder.addInterceptor(logging)

                instance = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClientBuilder
                        .cookieJar(JavaNetCookieJar(cookieManager))
                        .build()
                    )
                    .build().create(MeuAnimeApi::class.java)
            }

            return instance!!
        }

    val baseUrl = AnimeSource.MEUANIME.url
}
