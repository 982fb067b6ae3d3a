/*
 * Declares the Retrofit endpoints for the Animesonline source: any page by url, and the site
 * search. Both send that site's base url as Referer unless the caller passes another.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

object AnimeApis {

    interface Animesonline {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        /** "/?s=naruto". */
        @GET("/")
        fun search(@Query("s") query: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        /**
         * Holds a single lazily built Animesonline whose HTTP client keeps its own cookie jar.
         */
        companion object {
            // Read once, when the companion object is first touched. It serves both as the
            // client's base url and as the default Referer.
            val baseUrl = AnimeSource.ANIMESONLINE.url

            // Kotlin's lazy is synchronized by default, so callers that race on first use still
            // get one shared client.
            val instance: Animesonline by lazy {
                createSiteApi(baseUrl, Animesonline::class.java)
            }
        }
    }
}
