/*
 * Scrapes one anime site through MeuAnimeClient and HtmlParser to search titles, fill in details,
 * list episodes and resolve a playable link. loadDetailSync sets animeId, which loadEpisodesSync
 * passes to the episode request, and each episode's link is what emitLinkPlays fetches. Every
 * method catches exceptions, logs them and returns what it has so far, so a failed request gives
 * an empty or partly filled result instead of an error.
 */
package unnamed

import io.reactivex.ObservableEmitter
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class MeuanimeSource : AnimeLoader()
{

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {

        try
        {

            // The episode page is fetched first; its player iframe src is then fetched with the
            // episode link as the second argument.
            var body = MeuAnimeClient.api.getPage(episode.link, anime.id).execute().body();

            var embedUrl = HtmlParser.parse(body!!.string())
                .selectFirst("iframe.playerIframe")
                .attr("src");

            var embededBody  = MeuAnimeClient.api.getPage(embedUrl, episode.link).execute().body()!!

            var playerDoc = HtmlParser.parse(embededBody.string());

            var source = playerDoc.selectFirst("source")
                .attr("src");

            // With no itag in the source URL the default "0" is used, which falls into the 240
            // case below.
            var itag = RegexUtils.findGroupOrDefault(source, "itag=(\\d+)", 1, "0");

            var itagNumber = Integer.parseInt(itag)

            // Example: a source with itag=22 gives 720, itag=37 gives 1080, and any unlisted itag
            // gives 240.
            var quality = when(itagNumber)
            {
                18 -> 360
                22 -> 720
                37 -> 1080
                38 -> 3072
                else -> 240
            }

            var linkPlay = LinkPlay(
                source,
                "[${getAnimeSource().animeSourceCode}][GV]",
                quality
            )

            // checkSize sets size; only a link whose size is above zero is emitted.
            linkPlay.checkSize()

            if(linkPlay.size > 0 ) {

                emitter.onNext(listOf(linkPlay))

            }

        }catch (e: Exception)
        {
            AppLogger.logException(e)
        }

    }

    override fun loadEpisodesSync(anime: Anime): List<Episode> {

        var episodes = mutableListOf<Episode>()

        try
        {

            var body =
                MeuAnimeClient.api.episodes(anime.animeId, anime.id).execute().body();

            var el = HtmlParser.parse(body!!.string()).select("div.menuEpsList")

            for (e in el)
            {

                var url = e.selectFirst("a").attr("href");

                var fullName = e.text();

                // Group 1 is the digits after "Episodio", with or without one whitespace character
                // between, e.g. "Episodio 12" yields "12".
                var epnum = RegexUtils.findGroup(fullName, "Episodio\\s?(\\d+)", 1);

                episodes.add(Episode(url, epnum));

            }

        }catch (e: Exception)
        {
            AppLogger.logException(e);
        }

        // Duplicates sharing a link are dropped, keeping the first occurrence and the page order.
        var seen = HashSet<String>()

        var cleaned = mutableListOf<Episode>()

        for (e in episodes)
        {
            if (seen.add(e.link))
                cleaned.add(e)
        }

        return cleaned

    }

    override fun searchSync(keyword: String): List<Anime> {

        var animes = mutableListOf<Anime>()

        try
        {

            var body = MeuAnimeClient.api.search(keyword.lowercase()).execute().body()

            var el = HtmlParser.parse(body!!.string())
                .select("div.boxAnimeBusca")
                .select("a")

            for (e in el)
            {

                var animeUrl = e.attr("href");

                var animeName = e.text();

                // Removal is greedy: "Title (Dub)" becomes "Title " before trim, and with two
                // groups everything from the first "(" to the last ")" goes.
                var cleanTitle = Regex("\\(.+\\)").replace(animeName, "");

                animes.add(Anime(animeUrl, cleanTitle.trim(), "", false, "", animeSource = getAnimeSource()))

            }

        }catch (e: Exception)
        {
            AppLogger.logException(e)
        }

        return animes

    }

    override fun getAnimeSource() : AnimeSource = AnimeSource.MEUANIME

    override fun loadDetailSync(anime: Anime): Anime {

        try
        {

            var body = MeuAnimeClient.api.getPage(anime.id).execute().body()

            var doc = HtmlParser.parse(body!!.string())

            // selectFirst gives null when the span is missing; the resulting exception is caught
            // below, leaving year and animeId unchanged.
            var year = doc.selectFirst("span[itemprop=copyrightYear]");

            anime.year = year.text();

            // animeId is the first single-quoted value after IDANIME in the page markup, and
            // loadEpisodesSync sends it with the episode request.
            anime.animeId = RegexUtils.findGroup(doc.toString(),"IDANIME[^']+'([^']+)", 1)

        }catch (e: Exception)
        {
            AppLogger.logException(e)
        }

        return anime

    }

}
