/*
 * Declares the AnimesOneHd site's search and page endpoints, with the site's base url as the
 * default Referer. Requests go through a client that adds the cookie and user agent CookieHelper
 * keeps for that same base url. The WebView side must therefore store them first, under exactly
 * this url string, or requests go out without them.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

interface AnimesOneHdApi {
    /**
     * The query comes with its spaces already turned into "+", so it is sent as given: "/?s=one+piece".
     */
    @GET("/")
    fun search(
        @Query("s", encoded = true) query: String,
        @Header("Referer") referer: String = ApiHolder.baseUrl
    ): Call<ResponseBody>

    /** Any page of the site, an anime's or an episode's; a relative url resolves against the base url. */
    @GET
    fun getDetail(@Url url: String, @Header("Referer") referer: String = ApiHolder.baseUrl): Call<ResponseBody>

    /**
     * Holds a single lazily built AnimesOneHdApi. Its client keeps its own cookie jar and sends the
     * cookie and user agent that the source's WebView got (the site checks them).
     */
    object ApiHolder {
        // This exact string is also the key that CookieHelper's interceptor looks up.
        val baseUrl = AnimeSource.ANIMESONEHD.url

        private val api: AnimesOneHdApi by lazy {
            // The interceptor reads CookieHelper on every request. A cookie stored after the
            // client is built is still sent, with no rebuild needed.
            createSiteApi(baseUrl, AnimesOneHdApi::class.java, CookieHelper.interceptor(baseUrl))
        }

        // Every call returns the same instance, and the first call builds it.
        fun instance(): AnimesOneHdApi = api
    }
}
