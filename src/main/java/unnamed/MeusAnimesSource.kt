/*
 * Scrapes the MEUSANIMES site. searchSync posts the keyword to a JSON search endpoint and maps
 * each result to an Anime, and loadDetailSync fills in the synopsis, year, episodes and categories
 * from the detail page. emitLinkPlays collects the player anchors on an episode page and passes
 * each one to resolveEmbeddedLinks. That method follows POST forms and script redirects to the
 * player page, then reads the video from a source tag or from a script sources array.
 * loadEpisodesSync only returns what loadDetailSync stored, and failures are logged through
 * AppLogger, leaving results partial.
 */
package unnamed

import io.reactivex.ObservableEmitter
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Category
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class MeusAnimesSource : AnimeLoader() {
    override fun getAnimeSource(): AnimeSource {
        return AnimeSource.MEUSANIMES
    }

    override fun searchSync(keyword: String): List<Anime> {
        val animes = ArrayList<Anime>()
        try {
            val api = MeusAnimesApi.ApiHolder.instance()
            // Lowercasing with Locale.ROOT keeps the query independent of the device language, and
            // encoding escapes '&' and '=' so the keyword cannot split the form fields.
            val query = URLEncoder.encode(keyword.lowercase(Locale.ROOT), "UTF-8")
            // The search term is form-encoded, with spaces as '+'.
            val form = RegexUtils.createFormBody("action=buscar_episodio_rt&termo=$query")
            // A null body throws through !!, and a reply that is not a JSON array makes JSONArray
            // throw; in both cases the catch returns an empty list.
            val json = api.search(form).execute().body()!!.string()
            val array = JSONArray(json)
            val count = array.length()
            if (count > 0) {
                for (i in 0 until count) {
                    val item = array.getJSONObject(i)
                    val epTitle = item.getString("title")
                    // Everything from "Dublado" onward is cut, so "Naruto Dublado Episódio 3"
                    // becomes "Naruto", while the dubbed flag still comes from the uncut title.
                    val title = epTitle.replace("Dublado.*".toRegex(), "").trim()
                    val url = item.getString("url")
                    val image = item.getString("img")
                    val dubbed = epTitle.contains("Dublado")
                    val anime = Anime(url, title, image, false, "", animeSource = getAnimeSource(), isDubbed = dubbed)
                    animes.add(anime)
                }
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
            val api = MeusAnimesApi.ApiHolder.instance()
            val html = api.getDetail(anime.url).execute().body()!!.string()
            val document = HtmlParser.parse(html)
            // A missing synopsis span makes text() throw on null, and nothing after this line is
            // filled in.
            val synopsis = document.selectFirst("span#sinopse_content").text()
            anime.synopsis = synopsis
            val info = document.select("span.anime_info_content").text()
            // The year is taken from the joined info text by a four-digit pattern, so info such as
            // "Ano 2019" holds 2019.
            val release = RegexUtils.findMatch(info, "\\d{4}")
            anime.year = release
            val episodes = ArrayList<Episode>()
            val container = document.select("div.ultEpsContainerItem")
            val links = container.select("a")
            for (link in links) {
                val url = link.attr("href")
                val ep = link.text()
                // The episode name is only the captured number, so link text "Episódio 12" gives
                // "12".
                val number = RegexUtils.findGroup(ep, "Episódio\\s?(\\d+)", 1)
                episodes.add(Episode(url, number))
            }
            // Episodes are stored before the genres are read, so a failure in the genre loop still
            // keeps them.
            anime.episodes = episodes
            val categories = ArrayList<Category>()
            val tags = document.select("div.anime_generos")
            val links2 = tags.select("a")
            for (link in links2) {
                val url = link.attr("href")
                val tag = link.text()
                // Each category gets its colour from ColorPalette.randomCategory, so colours can
                // differ from one load to the next.
                val category = Category(url, tag, ColorPalette.randomCategory(), getAnimeSource())
                categories.add(category)
            }
            anime.categories = categories
        } catch (ex: Exception) {
            AppLogger.logException(ex)
        }
        return anime
    }

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val api = MeusAnimesApi.ApiHolder.instance()
            val html = api.getDetail(episode.url, anime.url).execute().body()!!.string()
            val document = HtmlParser.parse(html)
            val container = document.select("div.playerBox")
            val items = container.select("a")
            // Every anchor inside the player boxes is resolved separately, and each call emits its
            // own list.
            for (item in items) {
                var link = item.attr("href")
                if (link.startsWith("//")) {
                    link = "https:$link"
                }
                if (link.isNotEmpty()) {
                    resolveEmbeddedLinks(link, episode.url, anime.isDubbed, emitter)
                }
            }
        } catch (ex: Exception) {
            AppLogger.logException(ex)
        }
    }

    /**
     * Fetches the embed page with the episode url as referer, then walks through the chain of
     * intermediate pages until one has neither a POST form nor a script redirect.
     */
    fun resolveEmbeddedLinks(url: String, referer: String, dubbed: Boolean, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        try {
            var pageUrl = url
            val html = EmbedApi.EmbedClient.instance().fetch(pageUrl, referer).execute().body()!!.string()
            var document = HtmlParser.parse(html)
            var form = document.selectFirst("form")
            // Group 2 is the quoted target after "window.location.href ", so "window.location.href
            // = '/next'" gives /next, while group 1 only captures the quote character.
            var redirectUrl = RegexUtils.findGroup(html, "window\\.location\\.href [^'\"]+('|\")([^'\"]+)", 2)
            AppLogger.log("MEUSANIMES", html)
            // Follow POST forms and script redirects until the page with the player is reached
            while ((form != null && form.attr("method") == "post") || redirectUrl.isNotEmpty()) {
                // When a page has both a POST form and a script redirect, the form wins.
                val action = if (form != null && form.attr("method") == "post") {
                    form.attr("action")
                } else {
                    redirectUrl
                }
                var target = action
                if (target.startsWith("//")) {
                    target = "https:$target"
                }
                if (form != null && form.attr("method") == "post") {
                    // Every input's name and value is submitted, and inputs that share a name keep
                    // only the last value.
                    val data = HashMap<String, String>()
                    val inputs = form.select("input")
                    for (input in inputs) {
                        val name = input.attr("name")
                        val value = input.attr("value")
                        data[name] = value
                    }
                    // The current page url is sent as referer on each hop.
                    val result = EmbedApi.EmbedClient.instance().submit(target, data, pageUrl).execute().body()!!.string()
                    document = HtmlParser.parse(result)
                    form = document.selectFirst("form")
                    redirectUrl = RegexUtils.findGroup(result, "window\\.location\\.href [^'\"]+('|\")([^'\"]+)", 2)
                    AppLogger.log("MEUSANIMES", result)
                } else {
                    val result = EmbedApi.EmbedClient.instance().fetch(target, pageUrl).execute().body()!!.string()
                    document = HtmlParser.parse(result)
                    form = document.selectFirst("form")
                    redirectUrl = RegexUtils.findGroup(result, "window\\.location\\.href [^'\"]+('|\")([^'\"]+)", 2)
                    AppLogger.log("MEUSANIMES", result)
                }
                // pageUrl follows the chain, so the next request and the final player fetch both
                // use the latest page as referer.
                pageUrl = target
            }
            // The first iframe on the final page is taken as the player; with no iframe, attr on
            // null throws and an empty list is emitted.
            val iframe = document.selectFirst("iframe")
            var playerUrl = iframe.attr("src")
            if (playerUrl.startsWith("//")) {
                playerUrl = "https:$playerUrl"
            }
            if (playerUrl.isNotEmpty()) {
                val result = EmbedApi.EmbedClient.instance().fetch(playerUrl, pageUrl).execute().body()!!.string()
                val playerDocument = HtmlParser.parse(result)
                // A direct source tag yields one link at 720; otherwise the sources array in the
                // player's script is parsed.
                val source = playerDocument.selectFirst("source")
                if (source != null) {
                    val absoluteLink = source.attr("src")
                    val code = "[" + getAnimeSource().animeSourceCode + "][" + RegexUtils.getHost(playerUrl) + "]"
                    // The player url is stored as the link's referer, and its host goes into the
                    // label code.
                    val link = LinkPlay(absoluteLink, code, 720, referer = playerUrl, isDubbed = dubbed)
                    links.add(link)
                } else {
                    // Turn the player's script sources array into valid JSON
                    val json = RegexUtils.findGroup(result, "sources:\\s?(\\[[^\\[]+\\])", 1)
                        .replace("file:", "\"file\":")
                        .replace("type:", "\"type\":")
                        .replace("label:", "\"label\":")
                        .replace("default:", "\"default\":")
                        .replace("'", "\"")
                    // Traced: "[{file:'a.mp4',label:'480p'}]" becomes
                    // [{"file":"a.mp4","label":"480p"}], which JSONArray can read.
                    val array = JSONArray(json)
                    val count = array.length()
                    if (count > 0) {
                        for (j in 0 until count) {
                            val item = array.getJSONObject(j)
                            val absoluteLink = item.getString("file")
                            val label = item.getString("label")
                            // The quality is derived from the label by parseQuality, with 720
                            // passed as its second argument.
                            val quality = RegexUtils.parseQuality(label, 720)
                            val code = "[" + getAnimeSource().animeSourceCode + "][" + RegexUtils.getHost(playerUrl) + "]"
                            val link = LinkPlay(absoluteLink, code, quality, referer = playerUrl, isDubbed = dubbed)
                            links.add(link)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            AppLogger.logException(ex)
        }
        // Sits after the catch, so exactly one list is emitted per call, and it is empty when any
        // step failed before a link was added.
        emitter.onNext(links)
    }
}
