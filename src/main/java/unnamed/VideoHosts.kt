/*
 * Gives each video host a singleton loader built on HostLinkLoader. Each loader's entry method
 * packs its arguments into a HostCall and passes it, with the callback, to the inherited load. A
 * loader overrides read only when its host's page needs a reader other than the inherited one. The
 * overriding readers use the inherited fetch together with files, sourceTags and link, or hand
 * playlists to M3u8Parser.
 */
package unnamed

import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject
import xyz.gl.animesgratisbr.model.LinkPlay

// The video hosts AnimeLoader.resolveLink names, each with the arguments it passes. A host's page
// gives its media as a player's sources list (HostLinkLoader's default), as <source> tags, as an
// HLS playlist, or through the host's own request.

/** `https://host/v/ID` players: the page asks `/api/source/ID` (POST) for `{"data": [sources]}`. */
object FeurlLinkLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, headers: Map<String, String>, lr: LinkCallback) = load(lr, HostCall(url, label, headers = headers))
    /**
     * A reply without a "data" array is passed on as an empty array rather than failing.
     */
    override fun read(call: HostCall) =
        files(JSONObject(fetch(call, call.url.replace("/v/", "/api/source/"), post = true)).optJSONArray("data") ?: JSONArray(), call)
}

/**
 * Reads the page with one fetch and takes its <source> tags, as DriveLinkLoader does.
 */
object OkRuLinkLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, lr: LinkCallback) = load(lr, HostCall(url, label))
    override fun read(call: HostCall) = sourceTags(fetch(call), call)
}

object DriveLinkLoader : HostLinkLoader() {
    /**
     * Only this loader and MoekawaiiLinkLoader carry a title in their HostCall.
     */
    fun loadLinks(url: String, label: String, title: String, lr: LinkCallback) = load(lr, HostCall(url, label, title = title))
    override fun read(call: HostCall) = sourceTags(fetch(call), call)
}

/** A url that is itself the stream: an HLS playlist, resolved to its variants. */
object DirectStreamResolver : HostLinkLoader() {
    /**
     * ".m3u8" must end the url or come right before its query: "a.m3u8" and "a.m3u8?x=1" pass, but
     * "a.m3u8.txt" does not.
     */
    fun accepts(url: String) = Regex("\\.m3u8(\\?|$)").containsMatchIn(url)
    fun resolve(url: String, label: String, referer: String, lr: LinkCallback) = load(lr, HostCall(url, label, referer))
    /**
     * No page is fetched first: the url itself goes to M3u8Parser with the label and referer.
     */
    override fun read(call: HostCall) = M3u8Parser.extractLinks(call.url, call.label, call.referer)
}

object MoekawaiiLinkLoader : HostLinkLoader() {
    /**
     * There is no read override, so the inherited reader takes the page, with the referer and
     * title carried in the HostCall.
     */
    fun loadLinks(url: String, label: String, title: String, referer: String, lr: LinkCallback) = load(lr, HostCall(url, label, referer, title = title))
}

object LotusLinkLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, lr: LinkCallback) = load(lr, HostCall(url, label))
}

object VidStreamingLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, lr: LinkCallback) = load(lr, HostCall(url, label))
}

object Cloud9LinkLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, lr: LinkCallback) = load(lr, HostCall(url, label))
}

object MixdropLinkLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, lr: LinkCallback) = load(lr, HostCall(url, label))
}

object Mp4UploadLoader : HostLinkLoader() {
    /**
     * The caller's quality travels in the HostCall together with the host's extra headers.
     */
    fun loadLinks(url: String, label: String, quality: Int, headers: Map<String, String>, lr: LinkCallback) =
        load(lr, HostCall(url, label, headers = headers, quality = quality))
    override fun read(call: HostCall) = sourceTags(fetch(call), call)
}

object UptoStreamLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, lr: LinkCallback) = load(lr, HostCall(url, label))
}

object GoUnlimitedLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, lr: LinkCallback) = load(lr, HostCall(url, label))
}

/** Its `hls` urls are the HLS playlist itself. */
object OpenStreamLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, lr: LinkCallback) = load(lr, HostCall(url, label))
    /**
     * As in DirectStreamResolver, the url goes to M3u8Parser unchanged and is not fetched here.
     */
    override fun read(call: HostCall) = M3u8Parser.extractLinks(call.url, call.label, call.referer)
}

object StreamtapeLoader : HostLinkLoader() {
    /**
     * Both a referer and extra headers go into the HostCall before the page's <source> tags are
     * read.
     */
    fun loadLinks(url: String, label: String, referer: String, headers: Map<String, String>, lr: LinkCallback) =
        load(lr, HostCall(url, label, referer, headers))
    override fun read(call: HostCall) = sourceTags(fetch(call), call)
}

/**
 * The page asks its own `/pass_md5/…` path for the file's address; its player appends ten random
 * characters, the page's token and the time to it.
 */
object DoodLoader : HostLinkLoader() {
    fun fetchLinks(url: String, label: String, referer: String, lr: LinkCallback) = load(lr, HostCall(url, label, referer))
    override fun read(call: HostCall): List<LinkPlay> {
        val page = fetch(call)
        val pass = RegexUtils.findFirst(page, "/pass_md5/[^'\"]+")
        // A page without the path gives no links and makes no second request.
        if (pass.isEmpty()) return emptyList()
        // The path is resolved against the player's url, and that url is sent as the referer of
        // the second request. The trimmed reply text is the address.
        val address = fetch(call.copy(referer = call.url), HttpUrl.get(call.url).resolve(pass)!!.toString()).trim()
        // Ten characters drawn from A–Z, a–z and 0–9, for example "aZ3kP0qLm9", appended right
        // after the address.
        val random = (1..10).map { (('A'..'Z') + ('a'..'z') + ('0'..'9')).random() }.joinToString("")
        // The page's first token value runs up to '&' or a quote, and it is "" when the page has
        // none.
        val token = RegexUtils.findGroup(page, "token=([^&'\"]+)", 1)
        return listOf(link(call, "$address$random?token=$token&expiry=${System.currentTimeMillis()}", ""))
    }
}

object Mp4ShLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, referer: String, lr: LinkCallback) = load(lr, HostCall(url, label, referer))
}

object GogoStreamLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, referer: String, lr: LinkCallback) = load(lr, HostCall(url, label, referer))
}

object VodStreamLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, referer: String, headers: Map<String, String>, lr: LinkCallback) =
        load(lr, HostCall(url, label, referer, headers))
}

object GogoPlayLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, referer: String, lr: LinkCallback) = load(lr, HostCall(url, label, referer))
}

object CdnLowLoader : HostLinkLoader() {
    fun loadLinks(url: String, label: String, referer: String, lr: LinkCallback) = load(lr, HostCall(url, label, referer))
}
