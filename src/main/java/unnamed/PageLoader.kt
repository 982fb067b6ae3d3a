/*
 * Carries out the AnimeLoader steps for one source through a SiteApi built on first request.
 * searchSync reads the result page into Anime entries. loadDetailSync fills the given anime's year
 * and episode list in place, and loadEpisodesSync only returns that list, so the detail load has
 * to come first. emitLinkPlays reads an episode page into links: direct ones labeled "[code][DR]",
 * or one iframe link labeled with the iframe's host for a host resolver.
 */
package unnamed

import io.reactivex.ObservableEmitter
import org.json.JSONArray
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

/**
 * A loader for a site whose pages share one form: search results at "/?s=term" as
 * div.result-item blocks (a link, div.title and span.year), the detail page's episode list as the
 * links of ul.episodios ("Episódio 7"; a list of unnumbered links is a movie), and on an episode's
 * page the player as a "sources:" array, a source tag or an iframe. Subclasses name the source.
 * Failures are logged and what was read so far is returned.
 */
abstract class PageLoader(private val source: AnimeSource) : AnimeLoader() {

    /**
     * Lazy, so creating a loader sends no request, and the SiteApi is only built on first use.
     */
    private val api by lazy { SiteApi.of(source) }

    override fun getAnimeSource(): AnimeSource = source

    /**
     * The term is lowercased before it is sent. Each result's year is the first four-digit run in
     * its span.year.
     */
    override fun searchSync(term: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            HtmlParser.parse(BodyReader.read(api.search(term.lowercase(), source.url)))
                .select("div.result-item")
                .forEach {
                    // The parenthesis pattern is greedy, so "A (B) C (D)" loses everything from
                    // the first "(" to the last ")", leaving "A". Anything after "Dublado" is cut
                    // off as well.
                    val title = it.select("div.title").text()
                    // "Naruto (2002) Dublado" gives "Naruto", dubbed.
                    val name = title.replace("Dublado.*".toRegex(), "").replace("\\(.+\\)".toRegex(), "").trim()
                    val year = it.select("span.year").text().firstMatch("\\d{4}")
                    // An item with no link throws here. The catch then returns the items added
                    // before it and skips the rest.
                    animes.add(Anime(it.selectFirst("a")!!.attr("href"), name, "", false, "", year = year, animeSource = source, isDubbed = title.contains("Dublado")))
                }
        } catch (e: Exception) {
            e.log()
        }
        return animes
    }

    /**
     * Returns the same object it was given. After a failure, the fields set before the error keep
     * their new values.
     */
    override fun loadDetailSync(anime: Anime): Anime {
        try {
            val doc = HtmlParser.parse(BodyReader.read(api.fetch(anime.link, source.url)))
            anime.year = doc.select("span.year").text().firstMatch("\\d{4}")
            // A single leading zero is dropped: "Episódio 07" gives "7".
            val episodes = doc.select("ul.episodios").select("a")
                .map { Episode(it.attr("href"), it.text().findGroup("Episódio\\s?0?([1-9]\\d*)", 1)) }
            // A movie needs at least one link and no numbered one. Two links reading "Filme" give
            // true, while an empty list gives false.
            anime.isMovie = episodes.isNotEmpty() && episodes.all { it.name.isEmpty() }
            anime.episodes = episodes
        } catch (e: Exception) {
            e.log()
        }
        return anime
    }

    /** Nothing is fetched here: the list is what loadDetailSync stored. */
    override fun loadEpisodesSync(anime: Anime): List<Episode> = anime.episodes

    /**
     * Only the first player form found is read. One list is always emitted, empty when the page
     * has no player or reading it fails.
     */
    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val html = BodyReader.read(api.fetch(episode.link, anime.link))
            val doc = HtmlParser.parse(html)
            // The direct label reads "[X][DR]", where X is the source's code.
            val direct = "[${source.animeSourceCode}][DR]"
            // The player's sources are a JS array literal, e.g. [{file:'a.mp4',label:'480p',}],
            // which org.json reads once the trailing commas are gone.
            val sources = html.findGroup("sources:\\s*(\\[[^\\]]*\\])", 1).replace(",\\s*}".toRegex(), "}")
            // The checks run in order: a sources array, then a source tag, then an iframe. A page
            // with both an array and an iframe yields only the array's links.
            if (sources.isNotEmpty()) {
                val array = JSONArray(sources)
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    // A label such as "480p" gives 480, and 720 is passed as the fallback for a
                    // label with no number.
                    val quality = RegexUtils.parseQuality(item.optString("label"), 720)
                    // An entry with no "file" key throws. The links already added are still
                    // emitted.
                    links.add(LinkPlay(item.getString("file"), direct, quality, episode.link, anime.isDubbed))
                }
            } else if (doc.selectFirst("source") != null) {
                // Only the first source tag is used, at a fixed quality of 720.
                links.add(LinkPlay(doc.selectFirst("source").attr("src"), direct, 720, episode.link, anime.isDubbed))
            } else if (doc.selectFirst("iframe") != null) {
                // Handed on to the host's resolver, which the label names
                val src = doc.selectFirst("iframe").attr("src")
                // The second bracket holds the iframe's host. isIframe marks the link as one that
                // still needs resolving.
                links.add(LinkPlay(src, "[${source.animeSourceCode}][${src.host}]", referer = episode.link, isDubbed = anime.isDubbed, isIframe = true))
            }
        } catch (e: Exception) {
            e.log()
        }
        // Always reached, because the catch takes every Exception, so the subscriber gets exactly
        // one list per call.
        emitter.onNext(links)
    }
}
