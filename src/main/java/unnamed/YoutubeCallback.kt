package unnamed

import android.content.Context
import android.util.SparseArray
import xyz.gl.animesgratisbr.model.LinkPlay

class YoutubeCallback(
    private val callback: LinkCallback,
    private val label: String,
    context: Context,
) : StreamExtractor(context) {

    /**
     * The callback always runs. A null array gives it an empty list.
     */
    override fun onExtracted(
        sparseArray: SparseArray<StreamFile>?,
        vMeta: StreamMeta?,
    ) {
        val linkPlays = mutableListOf<LinkPlay>()
        if (sparseArray != null) {
            for (i in 0 until sparseArray.size()) {
                val itag = sparseArray.keyAt(i)
                val ytExtractor = sparseArray.valueAt(i)
                // Only formats whose bitrate is unset (-1) are offered
                if (ytExtractor.format.bitrate == -1) {
                    linkPlays.add(
                        LinkPlay(
                            link = ytExtractor.url,
                            label = label,
                            quality = ytExtractor.format.height,
                        )
                    )
                }
                // Every format is logged, including the skipped ones.
                AppLogger.log("YOUTUBE", "$itag $ytExtractor")
            }
        }
        callback.onLinksLoaded(linkPlays)
    }
}
