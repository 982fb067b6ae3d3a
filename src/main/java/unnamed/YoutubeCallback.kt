/*
 * Turns extracted stream files into LinkPlay entries and hands them to a LinkCallback once
 * extraction ends. Each kept file becomes a LinkPlay with the shared label and its format height
 * as quality, and every file, kept or not, is logged with its itag.
 */
package unnamed

import android.content.Context
import android.util.SparseArray
import xyz.gl.animesgratisbr.model.LinkPlay

class YoutubeCallback(
    private val callback: LinkCallback,
    private val label: String,
    context: Context,
) : StreamExtractor(context) {

    override fun onExtracted(
        sparseArray: SparseArray<StreamFile>?,
        vMeta: StreamMeta?,
    ) {
        val linkPlays = mutableListOf<LinkPlay>()
        // A null result still reaches the callback, as an empty list.
        if (sparseArray != null) {
            for (i in 0 until sparseArray.size()) {
                val itag = sparseArray.keyAt(i)
                val streamFile = sparseArray.valueAt(i)
                // Only formats whose bitrate is unset (-1) are offered
                if (streamFile.format.bitrate == -1) {
                    linkPlays.add(
                        LinkPlay(
                            link = streamFile.url,
                            label = label,
                            quality = streamFile.format.height,
                        )
                    )
                }
                AppLogger.log("YOUTUBE", "$itag $streamFile")
            }
        }
        callback.onLinksLoaded(linkPlays)
    }
}
