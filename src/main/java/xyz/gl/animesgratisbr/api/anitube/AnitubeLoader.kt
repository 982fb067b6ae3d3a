/*
 * Scrapes the Anitube site for anime search results, anime details with their episode lists, and
 * playable video links. The search results and episode links are parsed from HTML with Jsoup. The
 * video links come from a JavaScript `sources` array in the episode page, rewritten into JSON.
 * `loadEpisodesSync` only returns the list that `loadDetailSync` stored on the anime, so details
 * must be loaded first. Every method catches and logs its exceptions, so a failure leaves a
 * partial or empty result instead of throwing.
 */
package xyz.gl.animesgratisbr.api.anitube

import org.json.JSONArray
import org.jsoup.Jsoup
import unnamed.AnimeLoader
import unnamed.ApiClient
import unnamed.AppLogger
import unnamed.BodyReader
import unnamed.RegexUtils
import io.reactivex.ObservableEmitter
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class AnitubeLoader : AnimeLoader() {
    /**
     * Created on first access and then reused by every request of this loader.
     */
    val api: ApiClient.Api by lazy { ApiClient.getApi() }

    override fun getAnimeSource(): AnimeSource {
        return AnimeSource.ANITUBE
    }

    override fun searchSync(keyword: String): List<Anime> {
        val animes = ArrayList<Anime>()

        try {
            // The keyword is lowercased and its spaces become "+", so "One Piece" is sent as
            // "one+piece".
            val doc = Jsoup.parse(BodyReader.read(api.search(keyword.lowercase().replace(" ", "+"))))
            for (element in doc.select("div.aniItem").select("a")) {
                val link = element.attr("href")
                val title: String = element.selectFirst("div.aniItemNome").text()
                // Strips the "– Todos..." suffix and the dub marker from the title
                val nameAnime = title.replace(Regex("–\\s?Todos.*"), "").replace(Regex("Dublado.*"), "").trim()
                val isDub = title.contains("Dublado")

                // The entry is a movie when its category text mentions "Filme".
                val isMovie = element.select("div.aniCC").text().contains("Filme")

                animes.add(Anime(link, nameAnime, "", isMovie, "", animeSource = getAnimeSource(), isDubbed = isDub))
            }
        } catch (e: Exception) {
            AppLogger.printException(e)
        }

        return animes
    }

    override fun loadDetailSync(anime: Anime): Anime {
        try {
            val doc = Jsoup.parse(BodyReader.read(api.pageSync(anime.id)))

            // Because `.+` is greedy, the last four-digit run after "Ano" in the info text becomes
            // the year.
            anime.year = RegexUtils.findGroup(doc.select("div.boxAnimeSobreLinha").text(), "Ano.+(\\d{4})", 1)

            val episodes = ArrayList<Episode>()
            for (element in doc.select("div.pagAniListaContainer").select("a")) {
                val link = element.attr("href")
                val name = element.text()
                // A single leading zero is dropped, so "Episódio 05" gives "5" and "Episódio 10"
                // stays "10".
                val ep = RegexUtils.findGroup(name, "Episódio\\s?0?([1-9]\\d*)", 1)
                val isDub: Boolean
                // For movies, each entry's own name decides dubbing. Series entries inherit the
                // flag from the search result.
                isDub = if (anime.isMovie) {
                    name.contains("Dublado")
                } else {
                    anime.isDubbed
                }

                episodes.add(Episode(link, ep, isDubbed = isDub))
            }
            anime.episodes = episodes
        } catch (e: Exception) {
            AppLogger.printException(e)
        }

        return anime
    }

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Turns the player's JavaScript sources array into valid JSON
            var sources = RegexUtils.findGroup(BodyReader.read(api.pageSync(episode.link, anime.id)), "sources:[^\\[]+(\\[([^\\]]|\\n)+\\])", 1)
            // The bare keys are quoted and single quotes become double quotes, so
            // {file:'a.mp4',label:'720p'} becomes {"file":"a.mp4","label":"720p"}.
            sources = sources.replace("type:", "\"type\":")
            sources = sources.replace("label:", "\"label\":")
            sources = sources.replace("file:", "\"file\":")
            sources = sources.replace("'", "\"")
            // If the rewritten text is not valid JSON, the exception is caught and nothing is
            // emitted.
            val jsonArray = JSONArray(sources)
            var i=0
            val size=jsonArray.length()
            val linkPlays = ArrayList<LinkPlay>()
            if (size > 0) {
                do {
                    val jsonObject = jsonArray.getJSONObject(i++)
                    val url: String = jsonObject.getString("file")
                    val label = jsonObject.getString("label")
                    val quality = RegexUtils.parseQuality(label, 720)
                    var linkPlay = LinkPlay(url, "[" + getAnimeSource().animeSourceCode + "][DR]", quality, referer = episode.link)
                    // Only links whose quality is positive are kept.
                    if (linkPlay.quality > 0) linkPlays.add(linkPlay)
                } while (i < size)
            }
            // A single list, possibly empty, is emitted. This method never calls onComplete.
            emitter.onNext(linkPlays)
        } catch (e: Exception) {
            AppLogger.printException(e)
        }
    }

    override fun loadEpisodesSync(anime: Anime): List<Episode> {
        // This list is empty unless `loadDetailSync` has already filled `anime.episodes`.
        return anime.episodes
    }
}
