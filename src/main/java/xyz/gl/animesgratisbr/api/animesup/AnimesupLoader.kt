/*
 * Adapts one DooPlay-style anime site to the AnimeLoader contract by scraping its HTML and JSON
 * endpoints. Search calls a JSON endpoint that needs a nonce read once from the home page.
 * loadDetailSync fills the synopsis, isMovie, episodes and categories of the Anime it is given,
 * and emitLinkPlays and loadEpisodesSync later read those fields, so detail loading must come
 * first. Playback posts player-option attributes to an ajax action, fetches the returned embed
 * page and turns its sources array into LinkPlay lists pushed to the emitter. Most failures are
 * logged and swallowed.
 */
package xyz.gl.animesgratisbr.api.animesup

import org.json.JSONArray
import org.json.JSONObject

import unnamed.AnimeLoader
import unnamed.ApiRequests
import unnamed.AppLogger
import unnamed.BodyReader
import unnamed.ColorPalette
import io.reactivex.Emitter
import io.reactivex.ObservableEmitter
import unnamed.HtmlParser
import io.reactivex.Observable
import unnamed.RegexUtils

import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Category
import xyz.gl.animesgratisbr.model.CategorySection
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class AnimesupLoader : AnimeLoader() {
    // Search nonce scraped once from the site's home page
    val nonce: String by lazy {
        val response = ApiRequests.service().get(ApiRequests.home())
        val body = BodyReader.read(response)
        // Captures the brace literal assigned to dtGonza in the page script; the greedy .+ only
        // spans a single line.
        val dtGonza = RegexUtils.find(body, "dtGonza\\s?= \\s?(\\{.+\\})", 1)
        // If this throws, Kotlin's lazy does not cache the failure, so the next access fetches the
        // home page again.
        JSONObject(dtGonza).getString("nonce")
    }

    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Movie episodes built in loadDetailSync already hold the post id, option number and
            // type, so they go straight to the ajax call with the anime page as source URL.
            if (anime.isMovie) {
                emitPlayerLinks(episode.link, episode.type, episode.name, anime.url, anime.isDubbed, emitter)
            } else {
                // Series episodes need their own page fetched first; each player option found
                // there emits its own list, so one episode can produce several onNext calls.
                val response = ApiRequests.service().get(episode.link, anime.url)
                val document = HtmlParser.parse(BodyReader.read(response))
                document.select("li.dooplay_player_option").forEach {
                    val type = it.attr("data-type")
                    val post = it.attr("data-post")
                    val nume = it.attr("data-nume")
                    emitPlayerLinks(post, type, nume, sourceUrl = episode.link, isDubbed = anime.isDubbed, emitter)
                }
            }
        } catch (e: Exception) {
            AppLogger.log(e)
        }
    }

    override fun loadEpisodesSync(anime: Anime): List<Episode> {
        // Only filled after loadDetailSync has run on this same Anime.
        return anime.episodes
    }

    override fun loadAnimesEmpty(anime: Anime): Observable<List<Anime>> {
        // Emits nothing and never completes.
        return Observable.create<List<Anime>> {

        }
    }

    override fun searchSync(keyword: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            // Drops any season marker before searching, e.g. "Naruto Season 2" becomes "naruto".
            val simpleKeyword = keyword.lowercase().replace("season\\s\\d+".toRegex(), "").trim()
            val response = ApiRequests.service().search(simpleKeyword, nonce)
            val body = BodyReader.read(response)
            val rawAnimes = JSONObject(body)
            // The response is a JSON object whose values are the result entries, so only the
            // values are read.
            rawAnimes.keys().forEach { key ->
                val rawAnime = rawAnimes.getJSONObject(key)
                var title = rawAnime.getString("title")
                val url = rawAnime.getString("url")
                val thumbnailUrl = rawAnime.getString("img")
                val year = rawAnime.getJSONObject("extra").getString("date")
                // Dub status is taken before the title is trimmed, because the cleanup below
                // removes "Dublado".
                val isDub = title.contains("Dublado")
                // Keeps the text before the first hyphen when there is one, e.g. "Title A - Title
                // B" gives "Title A ".
                val engTitle = RegexUtils.find(title, "([^-]+)-[^-]+", 1)
                if (engTitle.isNotEmpty()) {
                    title = engTitle
                }
                // Cuts "Dublado" and everything after it, then any parenthesised text, e.g. "Name
                // (2019) Dublado" becomes "Name".
                title = title.replace("Dublado.*".toRegex(), "")
                    .replace("\\(.+\\)".toRegex(), "").trim()
                animes.add(Anime(url, title, thumbnailUrl, false, "", year = year, animeSource = getAnimeSource(), isDubbed = isDub))
            }
        } catch (e: Exception) {
            AppLogger.log(e)
        }
        return animes
    }

    fun emitPlayerLinks(
        post: String,
        type: String,
        nume: String,
        sourceUrl: String,
        isDubbed: Boolean,
        emitter: Emitter<List<LinkPlay>>
    ) {
        try {
            // The form fields that the site's doo_player_ajax action expects for one player
            // option.
            val content = "action=doo_player_ajax&post=$post&nume=$nume&type=$type"
            val requestBody = RegexUtils.createFormBody(content)
            val response = ApiRequests.service().post(requestBody, sourceUrl)
            val body = BodyReader.read(response)
            val rawPlayer = JSONObject(body)
            val playerUrl = rawPlayer.getString("embed_url")
            // An empty embed_url emits nothing for this option.
            if (playerUrl.isNotEmpty()) {
                val playerBody = BodyReader.read(ApiRequests.service().get(playerUrl, sourceUrl))
                // Turn the player's JS sources literal into valid JSON
                val rawSources = RegexUtils.find(playerBody, "sources:\\s?(\\[([^\\]]|\\n)+\\])", 1)
                    .replace("file:", "\"file\":")
                    .replace("type:", "\"type\":")
                    .replace("label:", "\"label\":")
                    .replace("\\n|\\s".toRegex(), "")
                    .replace(",}", "}")
                // Once the keys are quoted, whitespace is removed and trailing commas are dropped,
                // a literal like {file: "x", label: "HD",} parses as {"file":"x","label":"HD"}.
                val rawSourcesArray = JSONArray(rawSources)
                val links = mutableListOf<LinkPlay>()
                for (i in 0 until rawSourcesArray.length()) {
                    val rawSource = rawSourcesArray.getJSONObject(i)
                    val mediaUrl = rawSource.getString("file")
                    if (mediaUrl.isNotEmpty()) {
                        // When there is no label, the quality is 720; 720 is also passed to
                        // parseQuality as its fallback.
                        val quality = if (rawSource.has("label")) RegexUtils.parseQuality(rawSource.getString("label"), 720) else 720
                        val sourceCode = getAnimeSource().animeSourceCode
                        // Every link from this loader gets the same tag, built from the source
                        // code plus "[DR]".
                        val defaultSource = "[$sourceCode][DR]"
                        links.add(
                            LinkPlay(
                                mediaUrl,
                                defaultSource,
                                quality,
                                referer = sourceUrl,
                                isDubbed = isDubbed
                            )
                        )
                    }
                }
                // The list is emitted even when no source had a file URL, so it may be empty.
                emitter.onNext(links)
            }
        } catch (e: Exception) {
            AppLogger.log(e)
        }
    }

    override fun findEpisode(episode: Episode, episodes: List<Episode>, focusEpisode: Int): List<Episode> {
        // A positive focusEpisode is compared with each episode's season, narrowing the parent's
        // result to that season.
        return if (focusEpisode > 0) {
            val fullLinks = super.findEpisode(episode, episodes, focusEpisode)
            fullLinks.filter { it.season == focusEpisode }
        } else {
            super.findEpisode(episode, episodes, focusEpisode)
        }
    }

    override fun getAnimeSource() = AnimeSource.ANIMESUP

    override fun matchesTitle(rawAnime: Anime, anime: Anime): Boolean {
        // For seasonal entries, the raw title minus "season N" must equal the target title, e.g.
        // "Naruto Season 2" matches "naruto".
        return if (rawAnime.season > 0) {
            rawAnime.title.lowercase().replace("season\\s\\d+".toRegex(), "").trim() ==
                    anime.title.lowercase().trim()
        } else {
            super.matchesTitle(rawAnime, anime)
        }
    }

    override fun matchesYear(rawAnime: Anime, anime: Anime): Boolean {
        // Seasonal entries accept any year.
        return if (rawAnime.season > 0) {
            true
        } else {
            super.matchesYear(rawAnime, anime)
        }
    }

    override fun loadCategories(): Observable<List<CategorySection>> {
        // Emits no categories and never completes.
        return Observable.create<List<CategorySection>> {

        }
    }

    override fun loadDetailSync(anime: Anime): Anime {
        try {
            val response = ApiRequests.service().get(anime.url)
            val document = HtmlParser.parse(BodyReader.read(response))
            val animeSynopsis = document
                .selectFirst("div.wp-content")!!
                .selectFirst("p")!!
                .text()
            anime.synopsis = animeSynopsis
            // The presence of player options on the detail page is what marks an anime as a movie.
            anime.isMovie = document.selectFirst("li.dooplay_player_option") != null
            val episodes = mutableListOf<Episode>()
            if (anime.isMovie) {
                document.select("li.dooplay_player_option").forEach {
                    val type = it.attr("data-type")
                    val post = it.attr("data-post")
                    val nume = it.attr("data-nume")
                    episodes.add(Episode(post, nume, type))
                }
            } else {
                document.select("ul.episodios")
                    .select("li")
                    .forEach {
                        val raw = it.select("div.numerando").text()
                        // "2 - 5" gives season 2 and number "5"; text without that pattern falls
                        // back to season 1.
                        val season = RegexUtils.findGroupOrDefault(raw, "(\\d+)\\s?-\\s?(\\d+)", 1, "1").toInt()
                        val number = RegexUtils.find(raw, "(\\d+)\\s?-\\s?(\\d+)", 2)
                        val page = it.selectFirst("a")!!.attr("href")
                        episodes.add(Episode(page, number, season = season))
                    }
            }
            anime.episodes = episodes
            val categories = mutableListOf<Category>()
            for (category in document.select("div.sgeneros").select("a")) {
                val categoryUrl = category.attr("href")
                val categoryTitle = category.text()
                // A new random colour is chosen for each category on every load.
                val categoryColor = ColorPalette.randomCategory()
                val animeSource = getAnimeSource()
                categories.add(Category(categoryUrl, categoryTitle, categoryColor, animeSource))
            }
            anime.categories = categories
        } catch (e: Exception) {
            AppLogger.log(e)
        }
        // Returns the same instance it was given, after changing it in place.
        return anime
    }
}
