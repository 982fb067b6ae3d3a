/*
 * Groups the Animesup endpoints with a single lazily built Service. A search needs a nonce first,
 * which the caller takes from the home page. Player data then comes through post, which always
 * needs a Referer, while get defaults its Referer to home().
 */
package unnamed

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

/**
 * The Animesup site, a WordPress Dooplay theme: pages, its player ajax and its search api.
 */
object ApiRequests {

    interface Service {
        /**
         * An absolute url overrides the base, and a relative one resolves against home().
         */
        @GET
        fun get(@Url url: String, @Header("Referer") referer: String = home()): Call<ResponseBody>

        /** Posts a form (e.g. action=doo_player_ajax&...) to WordPress' ajax endpoint. */
        @POST("/wp-admin/admin-ajax.php")
        fun post(@Body body: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>

        /** The theme's search api; the nonce is the one the home page's dtGonza carries. */
        @GET("/wp-json/dooplay/search/")
        fun search(@Query("keyword") keyword: String, @Query("nonce") nonce: String): Call<ResponseBody>
    }

    /**
     * Built on first use, with its own in-memory cookie jar.
     */
    private val service: Service by lazy {
        // home() is read once here. The Retrofit base stays fixed even if the source's url changes
        // later.
        createSiteApi(home(), Service::class.java)
    }

    fun service(): Service = service

    /**
     * Evaluated on every call, so default Referers follow AnimeSource's current value.
     */
    fun home(): String = AnimeSource.ANIMESUP.url
}
