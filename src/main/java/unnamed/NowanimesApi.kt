package unnamed

import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

object NowanimesApi {

    /**
     * The Nowanimes site: any page by its url, and the site search ("/?s=term").
     */
    interface Service {
        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String = BASE_URL): Call<ResponseBody>

        @GET("/")
        fun search(@Query("s") search: String): Call<ResponseBody>

        companion object {
            val BASE_URL: String = AnimeSource.NOWANIMES.url

            /** Built on first use, with its own in-memory cookie jar. */
            private val service: Service by lazy {
                val cookieManager = CookieManager()
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
                Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(OkHttpClient.Builder().cookieJar(JavaNetCookieJar(cookieManager)).build())
                    .build()
                    .create(Service::class.java)
            }

            fun create(): Service = service
        }
    }
}
