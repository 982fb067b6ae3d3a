/*
 * Builds genre categories, anime lists, search results, details and synthetic episode lists from
 * Myanimelist pages and the JSON search endpoint. `loadDetailSync` computes `episodesUrl` and
 * `slug` on the anime. `loadEpisodesSync` and `loadAnimesEmpty` then use those values to request
 * further pages, so details are loaded before either of them. The Observable methods run their
 * request synchronously when subscribed. They always emit exactly one list, partial or empty after
 * a failure, followed by onComplete. The sync methods log any exception and return whatever was
 * gathered before it.
 */
package xyz.gl.animesgratisbr.api.myanimelist

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import unnamed.AnimeLoader
import unnamed.AppLogger
import unnamed.ColorPalette
import unnamed.MyanimelistApi.Myanimelist
import unnamed.RegexUtils
import unnamed.ThumbnailUrlHelper
import io.reactivex.Observable
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Category
import xyz.gl.animesgratisbr.model.CategorySection
import xyz.gl.animesgratisbr.model.ColorCategory
import xyz.gl.animesgratisbr.model.Episode

class MyanimelistLoader : AnimeLoader() {
    override fun getAnimeSource(): AnimeSource {
        return AnimeSource.MYANIMELIST
    }

    override fun loadCategories(): Observable<List<CategorySection>> {
        return Observable.create { emitter ->
            val categorySections: ArrayList<CategorySection> = ArrayList<CategorySection>()
            try {
                val res = Myanimelist.instance.cats().execute()

                // A null body makes `!!` throw, which the catch turns into an empty result.
                val html: String = res.body()!!.string()
                val doc: Element = Jsoup.parse(html)
                val headers: Elements = doc.select("div.anime-manga-search").select("div.normal_header")

                // Each genre-link block is paired with the header at the same index. If there are
                // fewer headers than blocks, the index error aborts the loop and keeps the
                // sections built so far.
                for ((index, elem) in doc.select("div.genre-link").withIndex()) {
                    val header = headers[index]
                    // Removing the header's anchors leaves only its title text for the section
                    // name and the Rankings check.
                    header.select("a").remove()
                    val title: String = header.text()
                    // A Rankings header skips its whole block of genre links too.
                    if (title.contains("Rankings")) continue
                    categorySections.add(CategorySection(true, title))

                    for (element in elem.select("a.genre-name-link")) {
                        val url: String = element.attr("href")
                        // A parenthesised suffix is stripped, so "Action (4,812)" becomes
                        // "Action".
                        val genre: String = element.text().replace("\\(.+\\)".toRegex(), "").trim()

                        // The genre is lowercased first, so the filter ignores case and matches
                        // anywhere in the name.
                        if (!Regex("hentai|ecchi").containsMatchIn(genre.lowercase())) {
                            // A color is picked anew for each category on every load.
                            val color: ColorCategory = ColorPalette.randomCategory()
                            val category = Category(url, genre, color, getAnimeSource())
                            categorySections.add(CategorySection(category))
                        }
                    }
                }
            } catch (e: Exception) {
                AppLogger.printException(e)
            }
            emitter.onNext(categorySections)
            emitter.onComplete()
        }
    }

    override fun loadAnimesEmpty(anime: Anime): Observable<List<Anime>> {
        return Observable.create { emitter ->
            val animes: ArrayList<Anime> = ArrayList<Anime>()
            try {
                // `anime.slug` is only set by `loadDetailSync`. Non-ASCII characters in the id are
                // percent-encoded before the request.
                val res = Myanimelist.instance.pageSync(anime.slug, encodeUrl(anime.id))
                .execute()

                val html: String = res.body()!!.string()
                val tables: Elements = Jsoup.parse(html).select("div.js-scrollfix-bottom-rel")
                    .select("table")

                for (element in tables) {
                    // A table without a link, image or strong element fails here, ending the loop
                    // with the entries already added.
                    val link: String = element.selectFirst("a").attr("href")
                    // The thumbnail is read from the `data-src` attribute, not `src`.
                    val thumb: String = ThumbnailUrlHelper.cleanThumbUrl(element.selectFirst("img").attr("data-src"))
                    val name: String = element.selectFirst("strong").text().replace("\\(.+\\)".toRegex(), "").trim()
                    animes.add(Anime(link, name, thumb, false, "", animeSource = getAnimeSource()))
                }
            } catch (e: Exception) {
                AppLogger.printException(e)
            }
            emitter.onNext(animes)
            emitter.onComplete()
        }
    }

    override fun searchSync(keyword: String): List<Anime> {
        val animes: ArrayList<Anime> = ArrayList<Anime>()

        try {
            val res = Myanimelist.instance.search(keyword).execute()

            val json: String = res.body()!!.string()
            val root: JSONObject = JSONObject(json)
            // Only the items of the first result category are used.
            val jArray: JSONArray = root.getJSONArray("categories").getJSONObject(0).getJSONArray("items")
            var i=0
            val size=jArray.length()
            if (size > 0) {
                do {
                    val jObject: JSONObject = jArray.getJSONObject(i++)

                    val link: String = jObject.getString("url")
                    val name: String = jObject.getString("name").replace("\\(.+\\)".toRegex(), "").trim()
                    val animeId: String = jObject.getString("id")
                    val thumb: String = ThumbnailUrlHelper.cleanThumbUrl(jObject.getString("image_url"))
                    val pay: JSONObject = jObject.getJSONObject("payload")
                    val year: String = pay.getString("start_year")

                    val type: String = pay.getString("media_type")
                    // The whole type must equal TV, ONA or OVA to count as a series, so "Movie"
                    // and "Special" are both treated as movies.
                    val isMovie: Boolean = !Regex("TV|ONA|OVA").matches(type)
                    val rating: String = pay.getString("score")
                    animes.add(Anime(link, name, thumb, isMovie, rating, year = year, animeId = animeId, animeSource = getAnimeSource()))
                } while (i < size)
            }
        } catch (e: Exception) {
            AppLogger.printException(e)
        }
        return animes
    }

    override fun loadDetailSync(anime: Anime): Anime {
        try {
            val res = Myanimelist.instance.detail(encodeUrl(anime.id)).execute()
            val doc: Element = Jsoup.parse(res.body()!!.string())
            var html: String = doc.select("div#content").text()
            val type: String = RegexUtils.findGroup(html, "Type:\\s?([^\\s]+)", 1)
            // The same whole-string rule as in search decides isMovie from the page's Type field.
            anime.isMovie = !Regex("TV|ONA|OVA").matches(type)

            html = doc.select("div.spaceit").text()
            // The year is the four digits after the first comma of the Aired text, so "Aired: Apr
            // 3, 2016 to ..." gives "2016".
            anime.year = RegexUtils.findGroup(html, "Aired[^,]+,\\s?(\\d{4})", 1)
            anime.episodeCount = RegexUtils.findGroup(html, "Episodes:\\s?(\\d+)", 1)
            val categories: ArrayList<Category> = ArrayList<Category>()
            for (element in doc.select("a[href~=/genre/]")) {
                // The genre links on the page are relative, so they are prefixed with the base
                // URL.
                val url: String = Myanimelist.BaseUrl + element.attr("href")
                val text: String = element.text()
                val color: ColorCategory = ColorPalette.randomCategory()
                val category = Category(url, text, color, getAnimeSource())
                categories.add(category)
            }
            anime.categories = categories
            html = doc.select("span[itemprop=ratingValue]").text()
            anime.rating = html
            html = doc.select("span[itemprop=ratingCount]").text()
            anime.ratingCount = html
            val synopsis: String = doc.select("p[itemprop=description]").text()
            anime.synopsis = synopsis

            // Any query string is dropped before "/episode" is appended, so "/anime/1/Name?x=1"
            // becomes "/anime/1/Name/episode".
            html = anime.id.replace("\\?.+".toRegex(), "") + "/episode"
            anime.episodesUrl = encodeUrl(html)
            // If the page has no userrecs link, this throws, leaving slug and season unset.
            html = doc.selectFirst("a[href~=userrecs]").attr("href")
            anime.slug = encodeUrl(html)

            // The season comes from "season N" in the title, so "Title Season 2" gives 2. Without
            // that text the season is 0.
            val season: Int = RegexUtils.findGroupOrDefault(anime.title.lowercase(), "season\\s(\\d+)", 1, "0").toInt()
            anime.season = season
        } catch (e: Exception) {
            AppLogger.printException(e)
        }

        return anime
    }

    override fun loadEpisodesSync(anime: Anime): List<Episode> {
        val episodes: ArrayList<Episode> = ArrayList<Episode>()

        // A movie gets a single episode with its id as the link and an empty name, without any
        // request.
        if (anime.isMovie) {
            episodes.add(Episode(anime.id, ""))
            return episodes
        }
        try {
            val res = Myanimelist.instance.pageSync(anime.episodesUrl, encodeUrl(anime.id)).execute()
            val doc = Jsoup.parse(res.body()!!.string())
            val statusQuando = doc.selectFirst("span.fs10").text()

            // Episode count is the first number of "x/y", or y when x is 0
            var eps = RegexUtils.findFirst(statusQuando, "(\\d+)\\/([^\\)]+)").length
            // A non-zero length means the "x/y" pattern was found in the status text.
            if (eps > 0) {
                val from = RegexUtils.findGroup(statusQuando, "(\\d+)\\/([^\\)]+)", 1).toInt()
                val to = RegexUtils.findGroup(statusQuando, "(\\d+)\\/([^\\)]+)", 2)
                eps = 1
                // Example: "(0/24)" gives 24, "(5/?)" gives 5, and "(0/?)" keeps the default of 1.
                if (from == 0 && to.matches("\\d+".toRegex())) {
                    eps = to.toInt()
                } else if (from != 0) eps = from
                if (eps> 0) {
                    var i=0
                    do {
                        // The links use a 0-based suffix and the names are 1-based. With eps 3
                        // this gives "_0" named "1", "_1" named "2" and "_2" named "3".
                        episodes.add(Episode(anime.episodesUrl + "_" + i, (++i).toString()))
                    } while (i<eps)
                }
            }
        } catch (e: Exception) {
            AppLogger.printException(e)
        }
        return episodes
    }

    // Percent-encodes runs of non-ASCII characters
    fun encodeUrl(url: String): String {
        // Only whole runs of non-ASCII characters are encoded, so ASCII text, including spaces, is
        // left as is. For example, "Pokémon" becomes "Pok%C3%A9mon".
        return url.replace("[^\\x00-\\x7F]+".toRegex()) { s: MatchResult -> URLEncoder.encode(s.value, "UTF-8") }
    }
}
