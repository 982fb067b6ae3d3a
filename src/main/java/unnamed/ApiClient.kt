/*
 * Builds, on first request, a single Retrofit client for the base URL. Its OkHttp client keeps
 * cookies in memory and accepts every cookie, so cookies set by one response are sent on later
 * requests through the same Api.
 */
package unnamed

import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

object ApiClient {


    private lateinit var api: Api

    val baseUrl: String = AnimeSource.ANITUBE.url

    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls return the
     * cached Api.
     */
    @Synchronized
    fun getApi(): Api {
        if (!::api.isInitialized) {
            val builder = OkHttpClient.Builder()
            val cookieManager = CookieManager()
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            val logging = HttpLoggingInterceptor()
            // Level NONE means the interceptor logs nothing.
            logging.level = HttpLoggingInterceptor.Level.NONE

            builder.addInterceptor(logging)

            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(
                    builder.cookieJar(JavaNetCookieJar(cookieManager))
                        .build()
                )
                .build()
                .create(Api::class.java)

        }
        return api
    }

    interface Api {
        /**
         * encoded = true sends the search term as given, so callers must URL-encode it themselves.
         */
        @GET("/")
        fun search(
            @Query("s", encoded = true) search: String,
            @Header("Referer") referer: String = baseUrl
        ): Call<ResponseBody>

        /**
         * The URL given at call time replaces the relative path, and both methods send the base
         * URL as Referer unless one is passed.
         */
        @GET
        fun pageSync(
            @Url url: String,
            @Header("Referer") referer: String = baseUrl
        ): Call<ResponseBody>
    }

}
