/*
 * Declares the Retrofit calls for the YayAnimes site and keeps one service for it, built on first
 * use. Every call therefore shares one client and one cookie jar. When a caller gives no Referer,
 * it defaults to the site's base url.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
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

        // Kotlin's lazy is synchronized by default, so concurrent first calls still build only one
        // service.
        private val api: YayAnimesApi by lazy {
            createSiteApi(baseUrl, YayAnimesApi::class.java)
        }

        fun getInstance(): YayAnimesApi = api
    }
}
