/*
 * Declares the Retrofit calls for the sites that are read as plain pages. It keeps one client per
 * source in a map, so each source's cookies persist from call to call. Both calls take the Referer
 * explicitly and return the body undecoded as a ResponseBody.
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
 * The page client of the [PageLoader] sites.
 */
interface SiteApi {

    @GET
    fun fetch(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /** The leading slash resolves against the host root, so a search requests "/?s=term". */
    @GET("/")
    fun search(@Query("s") term: String, @Header("Referer") referer: String): Call<ResponseBody>

    companion object {
        private val apis = HashMap<AnimeSource, SiteApi>()

        /** The source's client, built once on its url (or the url's override) with its own cookie jar. */
        @Synchronized
        fun of(source: AnimeSource): SiteApi = apis.getOrPut(source) { createSiteApi(source.url, SiteApi::class.java) }
    }
}
