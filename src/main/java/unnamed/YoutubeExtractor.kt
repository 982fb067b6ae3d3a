/*
 * Turns an embed link into a watch URL and starts extraction with a YoutubeCallback.
 */
package unnamed

import android.content.Context

object YoutubeExtractor {

    fun extract(context: Context, link: String, label: String, callback: LinkCallback) {
        var url = link
        if (url.matches("https?:\\/\\/[^\\/]+\\/embed\\/([^\\/]+)".toRegex())) {
            val youtubeId =
                RegexUtils.findGroup(url, "https?:\\/\\/[^\\/]+\\/embed\\/([^\\/]+)", 1)
            url = "https://www.youtube.com/watch?v=$youtubeId"
        }
        AppLogger.log("Youtube", url)
        YoutubeCallback(callback, label, context).extract(url, false, false)
    }
}
