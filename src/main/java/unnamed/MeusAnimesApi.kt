/*
 * Declares the MeusAnimes endpoints: the ajax episode search and any page by url, both defaulting
 * their Referer to the site's base url. A single lazily built client is shared through ApiHolder.
 */
package unnamed

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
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
        // Read once, when ApiHolder is first used. It is both the client's base and the default
        // Referer.
        val baseUrl = AnimeSource.MEUSANIMES.url

        // Built on the first instance() call, then reused by every caller.
        private val api: MeusAnimesApi by lazy {
            createSiteApi(baseUrl, MeusAnimesApi::class.java)
        }

        fun instance(): MeusAnimesApi = api
    }
}
