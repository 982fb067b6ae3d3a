/*
 * Resolves links for the facebruek embed host through HostLinkLoader's default read, which parses
 * the page's player sources list. EmbedClient is a separate Retrofit client for embed pages. It
 * follows script redirects with GET and submits forms with POST, sharing one cookie jar across
 * those steps.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url
import xyz.gl.animesgratisbr.api.AnimeSource

/** The facebruek embed host (its player's sources list), and the client for embed pages. */
object EmbedApi : HostLinkLoader() {

    /**
     * Reorders the arguments into a HostCall, where referer comes before headers, with the default
     * quality and title. The links reach lr on the main thread.
     */
    fun loadLinks(url: String, label: String, headers: Map<String, String>, referer: String, lr: LinkCallback) =
        load(lr, HostCall(url, label, referer, headers))

    /** Embed pages reached through script redirects and POST forms, one cookie jar across them. */
    interface EmbedClient {
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        // The FieldMap is sent url-encoded as the form body, one field per map entry.
        @FormUrlEncoded
        @POST
        fun submit(@Url url: String, @FieldMap data: Map<String, String>, @Header("Referer") referer: String): Call<ResponseBody>

        companion object {
            // Built on first use. An absolute @Url overrides its MEUSANIMES base.
            private var client: EmbedClient? = null

            // Synchronized so that concurrent first calls build only one client, and thus one
            // cookie jar.
            @Synchronized
            fun instance(): EmbedClient {
                if (client == null) {
                    client = createSiteApi(AnimeSource.MEUSANIMES.url, EmbedClient::class.java)
                }
                return client!!
            }
        }
    }
}
