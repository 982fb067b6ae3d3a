/*
 * Declares the Animesking endpoints and a single lazily built client. Pages default their Referer
 * to the site's base url, while search sends none.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

/**
 * The Animesking site: any page by its url, and the site search ("/?s=term").
 */
interface ApiService {

    /**
     * The url may be absolute or resolve against baseUrl().
     */
    @GET
    fun fetch(@Url url: String, @Header("Referer") referer: String = ApiClient.baseUrl()): Call<ResponseBody>

    /**
     * The term is sent as given, so a caller's "+" stays the query's space.
     */
    @GET("/")
    fun search(@Query("s", encoded = true) search: String): Call<ResponseBody>

    /**
     * One client, built on first use, with its own in-memory cookie jar.
     */
    object ApiClient {

        private val service: ApiService by lazy {
            // Built on the first create() call, and reused by every later caller.
            createSiteApi(baseUrl(), ApiService::class.java)
        }

        fun create(): ApiService = service

        // Read anew on each call, so both the default Referer and the base url come from here.
        fun baseUrl(): String = AnimeSource.ANIMESKING.url
    }
}
