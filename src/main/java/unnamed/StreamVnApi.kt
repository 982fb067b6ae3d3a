/*
 * A single Retrofit GET of any URL with a caller-supplied Referer, returning the raw body.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface StreamVnApi {
    @GET
    fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
}
