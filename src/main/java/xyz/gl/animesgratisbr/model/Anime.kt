/*
 * Holds one anime as a source lists it, in mutable fields that loaders fill step by step. Because
 * it is Serializable, every field type it holds must be serializable too: Episode, Category,
 * AnimeSource and the nested Anime suggestions.
 */
package xyz.gl.animesgratisbr.model

import xyz.gl.animesgratisbr.api.AnimeSource
import java.io.Serializable

/**
 * An anime as a source lists it. [link] is its page on that source; a movie ([isMovie]) is a
 * single anime.
 */
class Anime(
    var link: String,
    var title: String,
    var imageUrl: String,
    var isMovie: Boolean,
    var synopsis: String,
    var year: String = "",
    var animeId: String = "",
    var animeSource: AnimeSource = AnimeSource.MYANIMELIST,
    var isDubbed: Boolean = false
) : Serializable {
    /**
     * These fields start empty or zero, so a newly built Anime has no episodes or categories until
     * a loader sets them.
     */
    var alternativeTitle = ""
    var episodes: List<Episode> = emptyList()
    var categories: List<Category> = emptyList()
    var suggestions: List<Anime> = emptyList()
    var season = 0
    var slug = ""
    var episodesUrl = ""
    var episodeCount = ""
    var totalEpisodes = 0
    var rating = ""
    var ratingCount = ""

    /**
     * These four are read-only views of link, link, year and isMovie, so changing those fields
     * changes them too.
     */
    val id: String get() = link
    val url: String get() = link
    val releaseDate: String get() = year
    val isSingleAnime: Boolean get() = isMovie

    /** The title without punctuation and repeated spaces, e.g. "Naruto: Shippuden!" gives "Naruto Shippuden". */
    fun getTitleRemovedUselessCharacter(): String =
        title.replace(Regex("[^\\p{L}\\p{N}\\s]"), " ").replace(Regex("\\s+"), " ").trim()

    /** What another source is searched by: the cleaned title. */
    fun getSearchName(): String = getTitleRemovedUselessCharacter()

    override fun toString(): String = "Anime($link, $title, $year, $animeSource)"
}
