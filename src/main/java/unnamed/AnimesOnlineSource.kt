/*
 * Scrapes one anime site through AnimeApis.Animesonline. searchSync turns result cards into Anime
 * objects, loadDetailSync fills the year, the movie flag and the episode list from the anime's
 * page, and emitLinkPlays reads the video source from an episode page. loadEpisodesSync fetches
 * nothing and returns the episodes that loadDetailSync stored on the Anime, so details must be
 * loaded first. Each method catches any Exception and logs it, then returns partial or unchanged
 * results instead of throwing.
 */
package unnamed

import io.reactivex.ObservableEmitter
import unnamed.HtmlParser.parse
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class AnimesOnlineSource : AnimeLoader() {

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val doc = parse(AnimeApis.Animesonline.instance.fetch(episode.link, anime.link).string())
            // Both selectFirst lookups are forced non-null, so a page without video#video or its
            // source tag throws into the catch and nothing is emitted.
            val src = doc.selectFirst("video#video")!!.selectFirst("source")!!.attr("src")
            // An empty src is skipped, so the emitter may get no list at all for this episode.
            if (src.length > 0) {
                val linkPlay = LinkPlay(
                    link = src,
                    label = "[${getAnimeSource().animeSourceCode}][DR]",
                    quality = 720,
                    referer = episode.link,
                    isDubbed = anime.isDubbed,
                )
                emitter.onNext(listOf(linkPlay))
            }
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
    }

    override fun loadEpisodesSync(anime: Anime): List<Episode> {
        return anime.episodes
    }

    override fun getAnimeSource(): AnimeSource {
        return AnimeSource.ANIMESONLINE
    }

    override fun searchSync(keyword: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            val doc = parse(AnimeApis.Animesonline.instance.search(keyword.lowercase()).string())
            val divVideos = doc.select("div.videos").select("div.video")
            for (div in divVideos) {
                // A card without an anchor throws and ends the loop, but cards added before it are
                // still returned.
                val link = div.selectFirst("a")!!.attr("href")
                val title = div.select("h2").text()
                val isDubbed = title.contains("Dublado")
                // Example: "Naruto (2002) Dublado HD" loses "Dublado HD", then the greedy
                // "(2002)", then the spaces, giving "Naruto".
                val nTitle = title.replace("Dublado.*".toRegex(), "")
                    .replace("\\(.+\\)".toRegex(), "").trim()
                val infos = div.select("span.video-data").text()
                val year = RegexUtils.findFirst(infos, "\\d{4}")
                val isMovie = nTitle.lowercase().contains("movie")
                animes.add(
                    Anime(
                        link = link,
                        title = nTitle,
                        imageUrl = "",
                        isMovie = isMovie,
                        synopsis = "",
                        year = year,
                        animeSource = getAnimeSource(),
                        isDubbed = isDubbed
                    )
                )
            }
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
        return animes
    }

    override fun loadDetailSync(anime: Anime): Anime {
        try {
            val doc = parse(AnimeApis.Animesonline.instance.fetch(anime.link).string())
            anime.year = RegexUtils.findFirst(doc.select("ul.post-infos").text(), "\\d{4}")

            anime.isMovie =
                RegexUtils.findFirst(doc.select("ul.episodios").select("h2").text(), "Filme\\s?\\d+").isNotEmpty()
            val episodes = mutableListOf<Episode>()
            val epDocs = doc.select("ul.episodios").select("a")
            for (epDoc in epDocs) {
                val link = epDoc.attr("href")
                val epTitle = epDoc.text()
                val episode = Episode(
                    link = link,
                    name = RegexUtils.findFirst(
                        RegexUtils.findGroup(epTitle, "(Episódio|Episodio)\\s?(\\d+)", 2),
                        "[1-9]\\d*"
                    )
                )
                episodes.add(episode)
            }
            // The list is assigned only after the loop, so a failure mid-loop keeps the old
            // episodes, though year and isMovie may already be updated.
            anime.episodes = episodes
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
        return anime
    }
}
