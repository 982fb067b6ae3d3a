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

/**
 * MyAnimeList: the genre index, the prefix search (JSON), and pages by url.
 */
interface MyanimelistApi {

    @GET("/anime.php")
    fun cats(): Call<ResponseBody>

    @GET("/search/prefix.json?type=anime")
    fun search(@Query("keyword") keyword: String): Call<ResponseBody>

    @GET
    fun detail(@Url url: String): Call<ResponseBody>

    @GET
    fun pageSync(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /**
     * One client, built on first use, with its own in-memory cookie jar.
     */
    object Myanimelist {

        val BaseUrl: String = AnimeSource.MYANIMELIST.url

        val instance: MyanimelistApi by lazy {
            val cookieManager = CookieManager()
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            Retrofit.Builder()
                .baseUrl(BaseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(OkHttpClient.Builder().cookieJar(JavaNetCookieJar(cookieManager)).build())
                .build()
                .create(MyanimelistApi::class.java)
        }
    }
}
