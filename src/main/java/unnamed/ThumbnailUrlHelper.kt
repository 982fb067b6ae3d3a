/*
 * Strips size and query parts from thumbnail URLs.
 */
package unnamed

object ThumbnailUrlHelper {

    fun cleanThumbUrl(thumb: String): String {
        // Example: "/img/r/200x300/a.webp?v=2" becomes "/img/a.jpg"; every occurrence of "webp" is
        // replaced.
        return thumb
            .replace(Regex("\\?.+"), "")
            .replace(Regex("/r/\\d+x\\d+"), "")
            .replace("webp", "jpg")
            .trim()
    }
}
