// Stand-in for the outside YouTube extractor library's extractor class (no registry serves it).
// It fetches the page at the url it is given and reports the formats the page lists as
// `"formats": [{"itag": 18, "url": "…", "height": 360, "bitrate": 96}, …]` (bitrate -1 when absent).
package unnamed

import android.content.Context
import android.util.SparseArray
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Fetches the page and reports its listed formats keyed by itag, with an empty meta; unlike the
 * library, it ignores the context, parseDashManifest and includeWebM.
 */
abstract class StreamExtractor(context: Context) {

    /** Reads the formats off the main thread and reports them on it; null and null when the page can't be read. */
    fun extract(url: String, parseDashManifest: Boolean, includeWebM: Boolean) {
        Observable.fromCallable {
            val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.string()
            val formats = JSONArray(RegexUtils.findGroup(page, "\"formats\"\\s*:\\s*(\\[[^\\]]*\\])", 1))
            val files = SparseArray<StreamFile>()
            for (i in 0 until formats.length()) {
                val item = formats.getJSONObject(i)
                val itag = item.getInt("itag")
                files.put(itag, StreamFile(StreamFormat(item.optInt("height", -1), item.optInt("bitrate", -1)), item.getString("url")))
            }
            files
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onExtracted(it, StreamMeta()) }, { onExtracted(null, null) })
    }

    abstract fun onExtracted(sparseArray: SparseArray<StreamFile>?, vMeta: StreamMeta?)
}
