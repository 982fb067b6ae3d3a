/*
 * Wraps Jsoup parsing, and gives Retrofit page calls a blocking way to read the body as text.
 */
package unnamed

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import retrofit2.Call
import okhttp3.ResponseBody

object HtmlParser {
    /**
     * No base uri is given, so relative links stay as written.
     */
    fun parse(html: String): Document = Jsoup.parse(html)
}

/**
 * Runs a page request and gives its body as text: "" when the server answers with an error
 * status. Network failures are thrown to the caller.
 */
object BodyReader {
    fun read(call: Call<ResponseBody>): String = call.execute().body()?.string() ?: ""
}

/**
 * Lets a caller write call.string(), with the same behavior as BodyReader.read.
 */
fun Call<ResponseBody>.string(): String = BodyReader.read(this)
