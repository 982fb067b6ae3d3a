/*
 * Describes one link that a player or downloader can use, together with the request headers it
 * needs. checkSize asks the link's host for the media's length with a HEAD request and blocks
 * until the host answers or fails.
 */
package xyz.gl.animesgratisbr.model

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.Serializable

/**
 * A playable (or, with [isIframe], a host's embed) link. [label] is "[source code][host]".
 */
class LinkPlay(
    var link: String,
    var label: String,
    var quality: Int = 0,
    var referer: String = "",
    var isDubbed: Boolean = false,
    var isIframe: Boolean = false,
    var isHls: Boolean = false
) : Serializable {
    var title = ""
    var headers: Map<String, String> = emptyMap()

    /** The media's size in bytes as checkSize found it; 0 when it could not be had. */
    var size = 0L

    /** Asks the link's host for the media's size (HEAD, with the referer), 0 on any failure. */
    fun checkSize() {
        size = try {
            val request = Request.Builder().url(link).head()
            // The extra headers are set after the referer, so a "Referer" among them replaces it.
            if (referer.isNotEmpty()) request.header("Referer", referer)
            headers.forEach { (name, value) -> request.header(name, value) }
            OkHttpClient().newCall(request.build()).execute().use {
                // A reply that is not successful, or one without a numeric Content-Length, leaves
                // the size at 0.
                if (it.isSuccessful) it.header("Content-Length")?.toLongOrNull() ?: 0L else 0L
            }
        } catch (e: Exception) {
            0L
        }
    }

    override fun toString(): String = "LinkPlay($link, $label, $quality)"
}
