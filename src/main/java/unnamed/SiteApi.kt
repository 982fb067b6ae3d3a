package unnamed

import java.net.CookieManager
import java.net.CookiePolicy
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The page client of the [PageLoader] sites: one service per site url, all on one OkHttp client
 * whose in-memory cookie jar they share.
 */
interface SiteApi {

    @GET
    fun fetch(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /** The leading slash resolves against the host root, so a search requests "/?s=term". */
    @GET("/")
    fun search(@Query("s") term: String, @Header("Referer") referer: String): Call<ResponseBody>

    companion object {
        private val client by lazy {
            OkHttpClient.Builder()
                .cookieJar(JavaNetCookieJar(CookieManager(null, CookiePolicy.ACCEPT_ALL)))
                .build()
        }

        fun create(baseUrl: String): SiteApi =
            Retrofit.Builder().baseUrl(baseUrl).client(client).build().create(SiteApi::class.java)
    }
}
