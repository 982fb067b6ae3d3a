/*
 * Scrapes one anime website into the app's models by fetching pages through the lazily created api
 * service and parsing the HTML. loadDetailSync fills an Anime in place with synopsis, year, movie
 * flag, episodes, categories and suggestions; loadEpisodesSync and loadAnimesEmpty only return
 * what it stored, so detail loading must run first. Playable links are reached through a chain of
 * pages, each fetched with the previous URL as referer, and emitSourceLinks emits one list per
 * player URL found. Each network step catches and logs exceptions, so failures give empty or
 * partly filled results rather than errors.
 */
package xyz.gl.animesgratisbr.api.nowanimes

import java.util.regex.Pattern

import org.json.JSONArray

import unnamed.AnimeLoader
import unnamed.AppLogger
import unnamed.ColorPalette
import io.reactivex.Emitter
import io.reactivex.ObservableEmitter
import unnamed.HtmlParser
import unnamed.NowAnimesParser
import unnamed.NowanimesApi
import io.reactivex.Observable
import unnamed.RegexUtils
import unnamed.string

import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Category
import xyz.gl.animesgratisbr.model.CategorySection
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class NowanimesLoader : AnimeLoader() {

    /**
     * Created on first access and then reused by every request in this loader.
     */
    val api: NowanimesApi.Service by lazy {
        return@lazy NowanimesApi.Service.create()
    }


    /**
     * Each "li.cat-item" link on the base page becomes one section with a random color; on failure
     * the sections gathered so far are still emitted, followed by onComplete, so subscribers get a
     * possibly empty list instead of an error.
     */
    private fun emitCategories(emitter: Emitter<List<CategorySection>>) {
        val sections = mutableListOf<CategorySection>()
        try {
            val urlBase = NowanimesApi.Service.BASE_URL
            val html = api.pageSync(urlBase).string()
            HtmlParser.parse(html).select("li.cat-item").select("a").forEach {
                val href = it.attr("href")
                val label = it.text()
                val category = Category(
                    link = href,
                    label = label,
                    color = ColorPalette.randomCategory(),
                    src = getAnimeSource(),
                )
                val section = CategorySection(category)
                sections.add(section)
            }

        } catch (e: Exception) {
            AppLogger.printException(e)
        }
        emitter.onNext(sections)
        emitter.onComplete()
    }

    override fun searchSync(keyword: String): List<Anime> {
        val list = mutableListOf<Anime>()
        try {
            val lowerKeyword = keyword.lowercase()
            val response = api.search(lowerKeyword).execute()
            // A null body throws here and the catch logs it, so the search returns an empty list.
            val html = response.body()!!.string()
            val document = HtmlParser.parse(html)
            val results = NowAnimesParser.parseAnimeList(document)
            list.addAll(results)
        } catch (e: Exception) {
            AppLogger.printException(e)
        }

        return list
    }

    override fun loadCategories(): Observable<List<CategorySection>> {
        // The page is fetched again for every subscription because emitCategories runs inside
        // create.
        return Observable.create { emitter ->
            emitCategories(emitter)
        }
    }

    /**
     * Follows episode page (referer: anime link) to the scripted redirect target, then to that
     * page's first iframe, then scans the iframe page for further redirect targets, passing each
     * one to emitSourceLinks.
     */
    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val htmlB = api.pageSync(episode.url, anime.link).string()
            // Captures the quoted text after window.location.href, e.g. "window.location.href =
            // 'abc'" yields abc.
            val pattern = "window\\.location\\.href[^']+'([^']+)"
            val hrefC = RegexUtils.findGroup(htmlB, pattern, 1)

            // Without a redirect target nothing is emitted for this episode.
            if (hrefC.isEmpty()) {
                return
            }
            val htmlC = api.pageSync(hrefC, episode.url).string()
            val hrefD = HtmlParser.parse(htmlC).selectFirst("iframe").attr("src")

            val htmlD = api.pageSync(hrefD, hrefC).string()
            // The same pattern is reused, and every match sends its own list to the emitter.
            val matcher = Pattern.compile(pattern).matcher(htmlD)
            while (matcher.find()) {
                val playerUrl = matcher.group(1)
                emitSourceLinks(playerUrl, hrefD, episode.isDubbed, emitter)
            }
        } catch (e: Exception) {
            AppLogger.printException(e)
        }
    }

    /**
     * Tries three page formats in order: a script "sources" array, a source element, then an
     * iframe; only the first one present is used. One list, possibly empty, is emitted even after
     * an exception.
     */
    fun emitSourceLinks(href: String, referer: String, dub: Boolean, emitter: Emitter<List<LinkPlay>>) {
        val links = mutableListOf<LinkPlay>()
        try {
            val html = api.pageSync(href, referer).string()

            val doc = HtmlParser.parse(html)
            // Captures the bracketed array after "sources:", e.g. "sources: [{file:'a.mp4'}]"
            // gives "[{file:'a.mp4'}]".
            val sources = RegexUtils.findGroup(html, "sources:[^\\[]+(\\[([^\\]]|\\n)+\\])", 1)
            if (sources.isNotEmpty()) {
                // Turns that script literal into JSON, e.g. [{"file":"a.mp4"}]; any other unquoted
                // key would make JSONArray throw, which the catch logs.
                val jsonString = sources
                    .replace("file:", "\"file\":")
                    .replace("'", "\"")
                val json = JSONArray(jsonString)
                for (i in 0 until json.length()) {
                    val link = json.getJSONObject(i).getString("file")
                    val source = "[${getAnimeSource().animeSourceCode}][DR]"
                    val linkPlay = LinkPlay(
                        link = link,
                        label = source,
                        referer = href,
                        isDubbed = dub
                    )
                    links.add(linkPlay)
                }
            } else if (doc.selectFirst("source") != null) {
                val src = doc.selectFirst("source").attr("src")
                val source = "[${getAnimeSource().animeSourceCode}][DR]"
                val linkPlay = LinkPlay(
                    link = src,
                    label = source,
                    referer = href,
                    isDubbed = dub
                )
                links.add(linkPlay)
            } else if (doc.selectFirst("iframe") != null) {
                val src = doc.selectFirst("iframe").attr("src")
                // Iframe links are labelled with the embed's host and flagged isIframe, and unlike
                // the other two cases carry no referer.
                val source = "[${getAnimeSource().animeSourceCode}][${RegexUtils.getHost(src)}]"
                val linkPlay = LinkPlay(
                    link = src,
                    label = source,
                    isDubbed = dub,
                    isIframe = true
                )
                links.add(linkPlay)
            }
        } catch (e: Exception) {
            AppLogger.printException(e)
        }
        emitter.onNext(links)
    }


    override fun getAnimeSource(): AnimeSource {
        return AnimeSource.NOWANIMES
    }

    /**
     * Mutates and returns the same Anime; if a step throws, fields set before it keep their new
     * values.
     */
    override fun loadDetailSync(anime: Anime): Anime {
        try {
            val html = api.pageSync(anime.link).string()

            val doc = HtmlParser.parse(html)

            val description = doc.select("div.content-single").select("p").text()
            anime.synopsis = description
            val categoryLabel = doc.select("span.info-video").text()
            // Takes the first four-digit run, e.g. "Ano 2019" gives 2019.
            val year = RegexUtils.findMatch(categoryLabel, "\\d{4}")
            anime.year = year

            val allCategories = doc.select("div.tab_content").select("div.um_terco").select("a").text()
            val isMovie = allCategories.lowercase().contains("filme")
            anime.isMovie = isMovie

            val episodes = mutableListOf<Episode>()
            // for SUB and DUB
            doc.select("div.tab_content").select("div.um_terco").forEach { element ->
                val languageLabel = element.selectFirst("strong").text()
                // Each "div.um_terco" block is one language group, dubbed when its strong label
                // contains "dublado" in any case.
                val isDub = languageLabel.lowercase().contains("dublado")
                val listLinks = element.select("a")
                for (link in listLinks) {
                    val href = link.attr("href")
                    val label = link.text()
                    // Links labelled "Parte N" are skipped.
                    val isPart = RegexUtils.findMatch(label, "Parte\\s?\\d+").isNotEmpty()
                    if (isPart)
                        continue
                    // The group drops one leading zero, so "Episódio 07" gives 7; for a movie, a
                    // link with no match is kept with an empty name.
                    val episodeNumber = RegexUtils.findGroup(label, "Episódio\\s?0?([1-9]\\d*)", 1)
                    if (anime.isMovie || episodeNumber.isNotEmpty()) {
                        val episode = Episode(
                            link = href,
                            name = episodeNumber,
                            isDubbed = isDub
                        )
                        episodes.add(episode)
                    }
                }
            }
            anime.episodes = episodes
            val categories = mutableListOf<Category>()
            doc.selectFirst("div.breadcrumb").select("a").forEach { e ->
                val href = e.attr("href")
                val label = e.text()
                // Breadcrumb links other than the site root become categories.
                if (href != NowanimesApi.Service.BASE_URL) {
                    val category =
                        Category(
                            link = href,
                            label = label,
                            color = ColorPalette.randomCategory(),
                            src = getAnimeSource(),
                        )
                    categories.add(category)
                }
            }
            anime.categories = categories
            val related = NowAnimesParser.parseAnimeList(doc)
            anime.suggestions = related
            // Largest number parsed from the episode names, default 0; on an empty episode list
            // maxOf throws, the catch logs it and totalEpisodes keeps its old value.
            anime.totalEpisodes = anime.episodes.maxOf { RegexUtils.parseQuality(it.name, 0) }
        } catch (e: Exception) {
            AppLogger.printException(e)
        }
        return anime
    }

    override fun loadAnimesEmpty(anime: Anime): Observable<List<Anime>> {
        // Emits the suggestions stored by loadDetailSync without any network call.
        return Observable.create { emitter ->
            emitter.onNext(anime.suggestions)
            emitter.onComplete()
        }
    }

    override fun loadEpisodesSync(anime: Anime): List<Episode> {
        // Only the episodes stored by loadDetailSync; nothing is fetched here.
        return anime.episodes
    }

}
