/*
 * Declares the NowAnimes page and search endpoints, with a single lazily built client in the
 * companion.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

object NowanimesApi {

    /**
     * The Nowanimes site: any page by its url, and the site search ("/?s=term").
     */
    interface Service {
        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String = BASE_URL): Call<ResponseBody>

        @GET("/")
        fun search(@Query("s") search: String): Call<ResponseBody>

        companion object {
            // Read once, when the companion is first used. It is both the client's base and the
            // default Referer.
            val BASE_URL: String = AnimeSource.NOWANIMES.url

            /** Built on first use, with its own in-memory cookie jar. */
            private val service: Service by lazy {
                createSiteApi(BASE_URL, Service::class.java)
            }

            fun create(): Service = service
        }
    }
}
