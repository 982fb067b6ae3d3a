package unnamed

import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

interface MeusAnimesApi {
    /**
     * The form ("action=buscar_episodio_rt&termo=…") names a WordPress ajax action, so it goes to the
     * site's admin-ajax endpoint; the answer is a JSON array of episodes.
     */
    @POST("/wp-admin/admin-ajax.php")
    fun search(@Body form: RequestBody, @Header("Referer") referer: String = ApiHolder.baseUrl): Call<ResponseBody>

    /** Any page of the site, an anime's or an episode's. */
    @GET
    fun getDetail(@Url url: String, @Header("Referer") referer: String = ApiHolder.baseUrl): Call<ResponseBody>

    /**
     * Holds a single lazily built MeusAnimesApi whose HTTP client keeps its own cookie jar.
     */
    object ApiHolder {
        val baseUrl = AnimeSource.MEUSANIMES.url

        private val api: MeusAnimesApi by lazy {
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
                .create(MeusAnimesApi::class.java)
        }

        fun instance(): MeusAnimesApi = api
    }
}
