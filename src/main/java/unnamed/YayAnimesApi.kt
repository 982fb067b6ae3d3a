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

interface YayAnimesApi {
    /**
     * The query comes with its spaces already turned into "+", so it is sent as given: "/?s=one+piece".
     */
    @GET("/")
    fun search(
        @Query("s", encoded = true) query: String,
        @Header("Referer") referer: String = YayAnimesClient.baseUrl
    ): Call<ResponseBody>

    /** Any page by url: an anime's, an episode's, or an HLS playlist. */
    @GET
    fun getPage(@Url url: String, @Header("Referer") referer: String = YayAnimesClient.baseUrl): Call<ResponseBody>

    /**
     * Holds a single lazily built YayAnimesApi whose HTTP client keeps its own cookie jar.
     */
    object YayAnimesClient {
        val baseUrl = AnimeSource.YAYANIMES.url

        private val api: YayAnimesApi by lazy {
            val cookieManager = CookieManager()
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            val logging = HttpLoggingInterceptor()
            // NONE logs nothing; raise the level to trace traffic.
            logging.level = HttpLoggingInterceptor.Level.NONE
            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .cookieJar(JavaNetCookieJar(cookieManager))
                .build()
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(YayAnimesApi::class.java)
        }

        fun getInstance(): YayAnimesApi = api
    }
}
