/*
 * Expands an HLS playlist into one LinkPlay per variant, fetched through HostLinkLoader.fetch.
 */
package unnamed

import okhttp3.HttpUrl
import xyz.gl.animesgratisbr.model.LinkPlay

object M3u8Parser {

    /**
     * The variants of the HLS master playlist at [url], quality from each one's RESOLUTION height
     * (0 when it has none). A media playlist is its own one variant; a page that is no playlist
     * gives none.
     */
    fun extractLinks(url: String, label: String, referer: String = ""): List<LinkPlay> {
        // The referer is empty by default, and fetch then sends the playlist's own url as Referer.
        val lines = HostLinkLoader.fetch(HostCall(url, label, referer)).lines().map { it.trim() }
        // Pairs each line with the one after it, since a variant's uri follows its tag. For
        // example, "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720" followed by "hd.m3u8"
        // gives hd.m3u8 resolved against url, at quality 720.
        val links = lines.zipWithNext().filter { it.first.startsWith("#EXT-X-STREAM-INF") }.map { (info, uri) ->
            val height = RegexUtils.findGroup(info, "RESOLUTION=\\d+x(\\d+)", 1).toIntOrNull() ?: 0
            LinkPlay(HttpUrl.get(url).resolve(uri)!!.toString(), label, height, referer = referer, isHls = true)
        }
        // A failed fetch gives "", whose lines are [""], so first() does not throw and the result
        // is empty.
        return if (links.isEmpty() && lines.first() == "#EXTM3U") listOf(LinkPlay(url, label, referer = referer, isHls = true)) else links
    }
}
