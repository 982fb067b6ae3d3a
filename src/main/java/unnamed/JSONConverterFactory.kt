/*
 * Teaches Retrofit to return org.json objects, by reading the whole body as text and parsing it.
 */
package unnamed

import java.lang.reflect.Type
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/** Lets a Retrofit call return an org.json JSONObject or JSONArray read from the response body. */
class JSONConverterFactory private constructor() : Converter.Factory() {

    /**
     * Returns null for any other type, so Retrofit goes on to its next converter factory.
     */
    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
        when (type) {
            // A body that is not a JSON object makes the call fail with JSONException.
            JSONObject::class.java -> Converter<ResponseBody, JSONObject> { JSONObject(it.string()) }
            JSONArray::class.java -> Converter<ResponseBody, JSONArray> { JSONArray(it.string()) }
            else -> null
        }

    companion object {
        /**
         * The only way to get an instance, since the constructor is private.
         */
        fun create() = JSONConverterFactory()
    }
}
