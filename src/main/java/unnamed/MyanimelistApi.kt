/*
 * Declares the MyAnimeList endpoints, served by a single lazily built client.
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
 * MyAnimeList: the genre index, the prefix search (JSON), and pages by url.
 */
interface MyanimelistApi {

    /**
     * Fetches the HTML page that lists the genres.
     */
    @GET("/anime.php")
    fun cats(): Call<ResponseBody>

    /**
     * type=anime is fixed in the path, and only the keyword varies.
     */
    @GET("/search/prefix.json?type=anime")
    fun search(@Query("keyword") keyword: String): Call<ResponseBody>

    @GET
    fun detail(@Url url: String): Call<ResponseBody>

    /**
     * Unlike detail, this sends the Referer the caller names.
     */
    @GET
    fun pageSync(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /**
     * One client, built on first use, with its own in-memory cookie jar.
     */
    object Myanimelist {

        val BaseUrl: String = AnimeSource.MYANIMELIST.url

        // Built on first access, and shared by all callers.
        val instance: MyanimelistApi by lazy {
            createSiteApi(BaseUrl, MyanimelistApi::class.java)
        }
    }
}
