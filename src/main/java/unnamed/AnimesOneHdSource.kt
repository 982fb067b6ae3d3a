/*
 * Scrapes the ANIMESONEHD site through AnimesOneHdApi and HtmlParser: search turns the first
 * result block into one Anime, loadDetailSync fills in the year and episode list from the detail
 * page, and emitLinkPlays finds the video source for an episode. loadEpisodesSync only returns the
 * episodes that loadDetailSync stored, so the detail must be loaded first. Each step catches its
 * exceptions, logs them through AppLogger and returns what it has, so callers get partial or empty
 * results instead of errors.
 */
package unnamed

import io.reactivex.ObservableEmitter
import java.util.Locale
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class AnimesOneHdSource : AnimeLoader() {
    override fun getAnimeSource(): AnimeSource {
        return AnimeSource.ANIMESONEHD
    }

    override fun hasWebView(): Boolean {
        return true
    }

    override fun searchSync(keyword: String): List<Anime> {
        val animes = ArrayList<Anime>()
        try {
            val api = AnimesOneHdApi.ApiHolder.instance()
            // Lowercasing with Locale.ROOT keeps the query independent of the device language, and
            // spaces become '+', so "One Piece" becomes "one+piece".
            val query = keyword.lowercase(Locale.ROOT).replace(" ", "+")
            val html = BodyReader.read(api.search(query))
            val document = HtmlParser.parse(html)
            // Only the first result container is read, so the returned list holds at most one
            // anime.
            val container = document.selectFirst("div.video-conteudo")
            if (container != null) {
                AppLogger.log("ANIMESONEHD", container.toString())
                val link = container.selectFirst("a")
                val href = link.attr("href")
                // Strips the path prefix and the episode suffix, so href
                // "videos/naruto-episodio-12" gives id "naruto".
                val id = href.replace("videos/", "").replace("-episodio-\\d+".toRegex(), "")
                val epTitle = link.select("h2").text()
                // Traced: "Naruto Episódio 12 (HD) Dublado" loses "Episódio 12", then "Dublado",
                // then the greedy "(HD)" group, and trims to "Naruto".
                val title = epTitle.replace("Episódio\\s?\\d+".toRegex(), "")
                    .replace("Dublado", "")
                    .replace("\\(.+\\)".toRegex(), "")
                    .trim()
                // The dubbed flag is read from the uncut episode title, because the cleaned title
                // no longer contains the word.
                val dubbed = epTitle.contains("Dublado")
                val anime = Anime(id, title, "", false, "", animeSource = getAnimeSource(), isDubbed = dubbed)
                animes.add(anime)
            }
        } catch (ex: Exception) {
            AppLogger.logException(ex)
        }
        return animes
    }

    override fun loadEpisodesSync(anime: Anime): List<Episode> {
        return anime.episodes
    }

    override fun loadDetailSync(anime: Anime): Anime {
        try {
            val api = AnimesOneHdApi.ApiHolder.instance()
            // A null body makes !! throw, and the catch then returns the anime unchanged.
            val html = api.getDetail(anime.url).execute().body()!!.string()
            val document = HtmlParser.parse(html)
            // If the span is missing, selectFirst gives null and text() throws, so neither the
            // year nor the episodes are set.
            val release = document.selectFirst("span#dataLancamento").text()
            anime.year = release
            val episodes = ArrayList<Episode>()
            val container = document.select("ul.episodios")
            val links = container.select("a")
            for (link in links) {
                val url = link.attr("href")
                // A link without a span throws here, and every episode found so far is dropped,
                // because anime.episodes is assigned only after the loop.
                val name = link.selectFirst("span").text()
                episodes.add(Episode(url, name))
            }
            anime.episodes = episodes
        } catch (ex: Exception) {
            AppLogger.logException(ex)
        }
        return anime
    }

    /**
     * Emits at most one list, holding a single 720 link read from the episode page's source
     * element.
     */
    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val api = AnimesOneHdApi.ApiHolder.instance()
            val html = api.getDetail(episode.url, anime.url).execute().body()!!.string()
            val document = HtmlParser.parse(html)
            // A page without a source element throws here, so nothing is emitted for this episode.
            val url = document.selectFirst("source").attr("src")
            if (url.isNotEmpty()) {
                // The label combines the source code with "[DR]", and the quality is fixed at 720
                // rather than read from the page.
                val source = LinkPlay(
                    url,
                    "[" + getAnimeSource().animeSourceCode + "][DR]",
                    720,
                    isDubbed = anime.isDubbed
                )
                source.checkSize()
                // Nothing is emitted when the size is not positive or when any step fails.
                if (source.size > 0)
                    emitter.onNext(listOf(source))
            }
        } catch (ex: Exception) {
            AppLogger.logException(ex)
        }
    }
}
