/*
 * Scrapes one anime site for the AnimeLoader base class. searchSync turns a results page into
 * Anime entries. loadDetailSync fills in the year, the movie flag and the episode list from an
 * anime's page, and loadEpisodesSync returns whatever list loadDetailSync last stored.
 * emitLinkPlays follows a chain of pages, each fetched with the previous page as referer, and
 * passes each player page to emitLinks, which sends one list of LinkPlay to the emitter. Each
 * method catches and logs its exceptions instead of throwing.
 */
package xyz.gl.animesgratisbr.api.animesking

import org.json.JSONArray
import unnamed.AnimeLoader
import unnamed.ApiService.ApiClient
import unnamed.BodyReader
import io.reactivex.Emitter
import io.reactivex.ObservableEmitter
import unnamed.HtmlParser
import unnamed.findGroup
import unnamed.firstMatch
import unnamed.host
import unnamed.log
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class AnimeskingLoader : AnimeLoader() {

    val api by lazy { ApiClient.create() }

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {

        try {

            // The episode page redirects by script. The pattern captures the quoted target of
            // window.location.href, and an empty capture ends the chain with nothing emitted.
            val url = BodyReader.read(api.fetch(episode.link, anime.link))
                    .findGroup("window\\.location\\.href[^']+'([^']+)", 1)

            if (url.isNotEmpty()) {

                // The first iframe's src on the intermediate page is the player's host page,
                // fetched next with the intermediate url as referer.
                val iframeUrl = HtmlParser.parse(BodyReader.read(api.fetch(url, episode.link)))
                        .selectFirst("iframe")
                        .attr("src")

                val html = BodyReader.read(api.fetch(iframeUrl, url))

                val matcher = "location\\.href[^']+'([^']+)".toPattern().matcher(html)

                // Each location.href match is a separate player, so one episode can cause several
                // onNext calls, one per match.
                while (matcher.find())

                    emitLinks(matcher.group(1), iframeUrl, episode.isDubbed, emitter)
            }
        }
        catch (e: Exception) { e.log() }
    }

    override fun loadEpisodesSync(anime: Anime): List<Episode> = anime.episodes

    override fun searchSync(keyword: String): List<Anime> {

        val animes = mutableListOf<Anime>()
        try {

            // Spaces become '+', so "one piece" is sent as "one+piece".
            val items = HtmlParser.parse(ApiClient.create()
                .search(keyword.lowercase().replace(" ", "+"))
                .execute()
                .body()!!
                .string())
                .select("div.listagem")
                .select("div.item")

            // Only the link, the title and the source come from the listing. The other constructor
            // values stay blank until loadDetailSync runs.
            items.forEach { element -> animes.add(Anime(element.selectFirst("a").attr("href"), element.selectFirst("h2.titulo").text(), "", false, "", animeSource = getAnimeSource())) }
        }
        catch (e: Exception) { e.log() }

        return animes
    }

    fun emitLinks(link: String, referer: String, audioDub: Boolean, emitter: Emitter<List<LinkPlay>>) {

        val links = mutableListOf<LinkPlay>()
        try {

            val data = BodyReader.read(api.fetch(link, referer))
            val doc = HtmlParser.parse(data)
            // Captures the bracketed array after "sources:" up to the first ']', across line
            // breaks.
            val sources = data.findGroup("sources:[^\\[]*(\\[([^\\]]|\\n)+\\])", 1)

            if (sources.isNotEmpty()) {

                // The player's sources are a JS array literal; quote it into valid JSON
                val jsonArray = JSONArray(sources.replace("file:", "\"file\":").replace("'", "\""))

                // Each entry's file becomes a direct link labelled "[AK][DR]", with the player
                // page kept as its referer.
                for (i in 0 until jsonArray.length())

                    links.add(LinkPlay(jsonArray.getJSONObject(i).getString("file"), "[${getAnimeSource().animeSourceCode}][DR]", referer = link, isDubbed = audioDub))
            }
            else if (doc.selectFirst("source") != null)

                links.add(LinkPlay(doc.selectFirst("source").attr("src"), "[${getAnimeSource().animeSourceCode}][DR]", referer = link, isDubbed = audioDub))

            else if (doc.selectFirst("iframe") != null) {

                val src = doc.selectFirst("iframe").attr("src")
                links.add(LinkPlay(src, "[${getAnimeSource().animeSourceCode}][${src.host}]", isIframe = true, isDubbed = audioDub))
            }
        }
        catch (e: Exception) { e.log() }

        // Runs even when every branch fails or an exception was caught, so subscribers receive an
        // empty list rather than nothing.
        emitter.onNext(links)
    }

    override fun getAnimeSource() = AnimeSource.ANIMESKING

    override fun loadDetailSync(anime: Anime): Anime = anime.apply {

        try {

            val doc = HtmlParser.parse(BodyReader.read(api.fetch(link)))

            // Takes the first run of four digits in the info block, so "Ano 2019" gives "2019".
            year = doc.select("div.cAniInfosInfosInfo").text().firstMatch("\\d{4}")
            // A title counts as a movie when the info block has no TV icon.
            isMovie = doc.select("div.cAniInfosInfosInfo").select("i.riverIconTv").isEmpty()

            val episodes = mutableListOf<Episode>()
            doc.select("div.tab_content")
                .select("div.um_terco")
                .forEach { container ->

                    val audioDub = container.selectFirst("strong").text().lowercase().contains("dublado")

                    container.select("a").forEach { element ->

                        val url = ApiClient.baseUrl() + element.attr("href")
                        val name = element.text()

                        // Split uploads ("Parte N") are skipped
                        if (name.firstMatch("Parte\\s?\\d+").isEmpty()) {

                            // Keeps the number and drops one leading zero: "Episódio 07" gives
                            // "7", while "Episódio 12" stays "12".
                            val nameFinal = name.findGroup("Episódio\\s?0?([1-9]\\d*)", 1)
                            episodes.add(Episode(url, nameFinal, isDubbed = audioDub))
                        }
                    }
                }

            // Assigned only after the whole page is parsed. If an exception occurs first, the
            // earlier episode list remains, although year or isMovie may already have changed.
            this.episodes = episodes
        }
        catch (e: Exception) { e.log() }
    }
}
