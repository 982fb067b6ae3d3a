/*
 * Declares the AnimesOnlineBr endpoints: site search, any page by url, and the player POST that
 * yields an episode's video source. The single client lives in AnimesOnlineBrClient. Search and
 * page default their Referer to the site's base url, while the video post needs one given
 * explicitly.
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

interface AnimesOnlineBrApi {
    /** "/?s=naruto". */
    @GET("/")
    fun search(
        @Query("s") query: String,
        @Header("Referer") referer: String = AnimesOnlineBrClient.BASE_URL
    ): Call<ResponseBody>

    /**
     * The url may be absolute or relative to BASE_URL.
     */
    @GET
    fun getPage(@Url url: String, @Header("Referer") referer: String = AnimesOnlineBrClient.BASE_URL): Call<ResponseBody>

    /** Posts an episode's player choice (the form body "tipo=…&vid=…"); the answer holds the video's source. */
    @POST("/video")
    fun video(@Body body: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>

    /**
     * Holds a single lazily built AnimesOnlineBrApi whose HTTP client keeps its own cookie jar.
     */
    object AnimesOnlineBrClient {
        // Read once, when the object is first used. It is both the Retrofit base and the default
        // Referer.
        val BASE_URL = AnimeSource.ANIMESONLINEBR.url

        private val api: AnimesOnlineBrApi by lazy {
            createSiteApi(BASE_URL, AnimesOnlineBrApi::class.java)
        }

        // Returns the one lazily built instance, which all callers share.
        fun getInstance(): AnimesOnlineBrApi = api
    }
}
