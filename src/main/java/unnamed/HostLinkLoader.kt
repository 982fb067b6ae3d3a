/*
 * Carries each host request as a HostCall through load, read, fetch and parsing, down to link,
 * which builds every LinkPlay. A subclass overrides read to pick its own parse, reusing fetch,
 * sources, files and sourceTags. The call's quality, 720 by default, is used when a label gives no
 * number, and its title goes on every link. In files, an entry such as {src: 'v.mp4', res: '1080'}
 * falls back to src and res, giving v.mp4 at 1080.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import xyz.gl.animesgratisbr.model.LinkPlay

/** One resolver call: the host page's url and what resolveLink gave with it. */
data class HostCall(
    val url: String,
    val label: String,
    val referer: String = "",
    val headers: Map<String, String> = emptyMap(),
    val quality: Int = 720,
    val title: String = ""
)

/**
 * What the video hosts' resolvers share. [load] fetches the host's page off the main thread and
 * hands the links [read] finds in it to the callback on the main thread: an empty list when the
 * page has none (or answers with an error status); a failed request, or an answer that can't be
 * read, is logged and delivers nothing.
 * Most hosts give their media as a player's sources list, the default [read].
 */
abstract class HostLinkLoader {

    /**
     * read runs on an io thread and may block. The caller gets the links on the main thread,
     * through the callback, not as a return value.
     */
    protected fun load(callback: LinkCallback, call: HostCall) {
        Observable.create<List<LinkPlay>> { emitter ->
            emitter.onNext(read(call))
            // The observable emits exactly one list, then completes.
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onLinksLoaded(it) }, { AppLogger.logError(Exception(it)) })
    }

    /**
     * The sources pattern accepts `sources: [`, `"sources":[` and `sources = [`. With no match it
     * takes "[]", giving an empty list. Text that org.json cannot read throws, and load logs it.
     */
    protected open fun read(call: HostCall): List<LinkPlay> = sources(fetch(call), call)

    companion object {
        // One OkHttpClient serves every host. It has no cookie jar, so no cookies carry over
        // between calls.
        private val client = OkHttpClient()

        /**
         * The text at [url] (the call's page by default), sent with the call's referer (the page
         * itself when it has none), that referer's origin and the call's headers; "" on an error
         * status.
         */
        fun fetch(call: HostCall, url: String = call.url, post: Boolean = false): String {
            // An empty referer falls back to the page's own url. The Origin is that referer's
            // scheme and host, with no path.
            val referer = call.referer.ifEmpty { call.url }
            val request = Request.Builder().url(url)
                .header("Referer", referer)
                .header("Origin", RegexUtils.findFirst(referer, "https?://[^/]+"))
            // Applied after Referer and Origin, so a call's own headers can replace either.
            call.headers.forEach { (name, value) -> request.header(name, value) }
            // A POST here sends an empty body with no content type.
            if (post) request.post(RequestBody.create(null, ByteArray(0)))
            // use closes the response. A non-2xx status gives "", which then parses as a page with
            // no links.
            return client.newCall(request.build()).execute().use { if (it.isSuccessful) it.body()!!.string() else "" }
        }

        /** [file] (relative to the page or not) as a link of the call, its quality the first number of [qualityText]. */
        fun link(call: HostCall, file: String, qualityText: String) = LinkPlay(
            HttpUrl.get(call.url).resolve(file)?.toString() ?: file,
            call.label,
            RegexUtils.parseQuality(qualityText, call.quality),
            referer = call.url,
            isHls = file.contains(".m3u8")
        ).apply { title = call.title }

        /** A player's sources list in the page: `sources: [{file: '…', label: '720p'}, …]`, keys quoted or not. */
        fun sources(page: String, call: HostCall): List<LinkPlay> =
            files(JSONArray(RegexUtils.findGroup(page, "sources\"?\\s*[:=]\\s*(\\[[^\\]]*\\])", 1, "[]")), call)

        /** The entries of a sources list: `file` (or `src`) and `label` (or `res`). */
        fun files(array: JSONArray, call: HostCall): List<LinkPlay> = (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let { link(call, it.optString("file", it.optString("src")), it.optString("label", it.optString("res"))) }
        }

        /** The page's `<source src="…" label="720p">` tags (quality from label, size or res). */
        fun sourceTags(page: String, call: HostCall): List<LinkPlay> = HtmlParser.parse(page).select("source[src]").map {
            // The three attributes are joined with spaces, and a missing one adds "". A tag with
            // only size="480" therefore reads as "  480 ", at quality 480.
            link(call, it.attr("src"), it.attr("label") + " " + it.attr("size") + " " + it.attr("res"))
        }
    }
}
