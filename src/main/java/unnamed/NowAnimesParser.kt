/*
 * Turns a parsed NowAnimes page into Anime entries, all tagged with that source.
 */
package unnamed

import org.jsoup.nodes.Document
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime

object NowAnimesParser {

    /**
     * The animes of a list (search results or a page's related animes): each "div.listagem
     * div.item" gives its link, "h2.titulo" title and image. A page without them gives an empty list.
     */
    fun parseAnimeList(document: Document): List<Anime> =
        document.select("div.listagem").select("div.item").map {
            // The image is the src of the first img that has one, or "" when there is none. The
            // other fields are fixed as not dubbed-specific defaults, false and "".
            Anime(it.selectFirst("a").attr("href"), it.selectFirst("h2.titulo").text(), it.select("img").attr("src"), false, "", animeSource = AnimeSource.NOWANIMES)
        }
}
