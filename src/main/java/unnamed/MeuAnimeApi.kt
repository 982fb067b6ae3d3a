/*
 * Declares the Retrofit calls for one site, each returning the raw body: a GET of any URL and two
 * form-encoded POSTs marked as XMLHttpRequest. Referer defaults to MeuAnimeClient.baseUrl, except
 * for episodes, where the caller must pass it.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface MeuAnimeApi {
    @GET
    fun getPage(@Url url: String, @Header("Referer") referer: String = MeuAnimeClient.baseUrl): Call<ResponseBody>

    @FormUrlEncoded
    @Headers("X-Requested-With: XMLHttpRequest")
    @POST("/search.php")
    fun search(@Field("busca") query: String, @Header("Referer") referer: String = MeuAnimeClient.baseUrl): Call<ResponseBody>

    @FormUrlEncoded
    @Headers("X-Requested-With: XMLHttpRequest")
    @POST("/epsAll.php")
    fun episodes(
        @Field("anime") anime: String,
        @Header("Referer") referer: String,
        @Header("Origin") origin: String = MeuAnimeClient.baseUrl
    ): Call<ResponseBody>
}
