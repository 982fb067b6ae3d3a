/*
 * Runs the AnimeLoader implementations for six sources against pages served by TestServer. Search,
 * detail, episode and link loading each return an RxJava stream that the tests block on. The links
 * helper builds an anime with a single episode page and flattens every list that loadLinkPlays
 * emits for episode index 0.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

@RunWith(RobolectricTestRunner::class)
class SixLoadersTest {

    /**
     * Search result markup shared by the search tests. The title includes a "(TV) Dublado" suffix.
     */
    private val results = """<div class="result-item"><a href="/anime/naruto"><img></a>
        <div class="title">Naruto (TV) Dublado</div><span class="year">2002</span></div>"""

    @Before
    fun setUp() = TestServer.reset()

    private fun links(loader: AnimeLoader, player: String): List<LinkPlay> {
        val episode = Episode(TestServer.page("/ep/1", player), "1")
        val anime = Anime(TestServer.url + "/anime/x", "X", "", false, "", animeSource = loader.getAnimeSource())
        anime.episodes = listOf(episode)
        // Every list the stream emits is joined, so links spread over several emissions are all
        // checked.
        return loader.loadLinkPlays(anime, 0).blockingIterable().flatten()
    }

    @Test
    fun readsSearchDetailEpisodesAndLinks() {
        TestServer.page("/", results)
        TestServer.page("/anime/naruto", """<span class="year">Ano: 2002</span><ul class="episodios">
            <li><a href="/ep/1">Episódio 01</a></li><li><a href="/ep/2">Episódio 2</a></li></ul>""")
        TestServer.page("/ep/1", "<script>player.setup({sources: [{file:'https://cdn/a.mp4',label:'480p'},{file:\"https://cdn/b.mp4\",}]})</script>")
        val loader = AnimeLoader.fromSource(AnimeSource.ANICLUBE)

        val anime = loader.searchAnimes("Naruto").blockingFirst().single()
        assertEquals("/anime/naruto", anime.link)
        // The "(TV) Dublado" suffix is removed from the title. The flag is set as dubbed, and the
        // result link stays relative.
        assertEquals("Naruto", anime.title)
        assertEquals("2002", anime.year)
        assertTrue(anime.isDubbed)
        // The search query is sent lowercased as the s parameter on the site root.
        assertEquals("/?s=naruto", TestServer.requests[0].path)

        val detail = loader.loadDetail(anime).blockingFirst()
        val episodes = loader.loadEpisodes(detail).blockingFirst()
        // Episode names keep only the number, dropping the leading zero from "01".
        assertEquals(listOf("1", "2"), episodes.map { it.name })
        assertEquals(false, detail.isMovie)

        val links = loader.loadLinkPlays(detail, 0).blockingIterable().flatten()
        assertEquals(listOf("https://cdn/a.mp4", "https://cdn/b.mp4"), links.map { it.link })
        // "480p" gives 480. The second source has no label and gets 720.
        assertEquals(listOf(480, 720), links.map { it.quality })
        assertTrue(links.all { it.label == "[AC][DR]" && it.isDubbed && it.referer == "/ep/1" && !it.isIframe })
    }

    @Test
    fun unnumberedEpisodesMakeAMovie() {
        val anime = Anime(TestServer.page("/filme", """<ul class="episodios"><a href="/f">Filme</a></ul>"""), "F", "", false, "")
        val detail = AnimeLoader.fromSource(AnimeSource.ANIMESLOG).loadDetail(anime).blockingFirst()
        assertTrue(detail.isMovie)
        // An episode link without a number gives an empty name and marks the anime as a movie.
        assertEquals(listOf(""), detail.episodes.map { it.name })
    }

    @Test
    fun readsSourceTag() {
        val links = links(CrunchyrollSource(), """<video><source src="https://cdn/v.mp4"></video>""")
        assertEquals("https://cdn/v.mp4", links.single().link)
        assertEquals("[CR][DR]", links.single().label)
    }

    @Test
    fun handsIframeOnForResolution() {
        val links = links(AnimehaySource(), """<iframe src="https://player.host.com/e/9"></iframe>""")
        // An iframe is passed on unresolved, with its host as the second label tag and isIframe
        // set.
        assertEquals("[AH][player.host.com]", links.single().label)
        assertTrue(links.single().isIframe)
    }

    @Test
    fun emitsEmptyListWithoutPlayer() {
        val loader = AnimeLoader.fromSource(AnimeSource.MYANIMESONLINE)
        val anime = Anime(TestServer.url + "/a", "A", "", false, "", animeSource = AnimeSource.MYANIMESONLINE)
        anime.episodes = listOf(Episode(TestServer.page("/ep/0", "<p>nothing</p>"), "1"))
        // A page without a player still emits exactly one list, and that list is empty.
        assertEquals(listOf(emptyList<LinkPlay>()), loader.loadLinkPlays(anime, 0).blockingIterable().toList())
    }

    @Test
    fun eachSourceSearchesItsSite() {
        TestServer.page("/", results)
        val six = listOf(AnimeSource.ANIMEHAY, AnimeSource.CRUNCHYROLL, AnimeSource.ANIMESGRATISBR,
            AnimeSource.MYANIMESONLINE, AnimeSource.ANIMESLOG, AnimeSource.ANICLUBE)
        for (source in six) {
            val found = AnimeLoader.fromSource(source).searchAnimes("naruto").blockingFirst()
            // Each loader tags its result with its own source. Six searches mean six requests in
            // total.
            assertEquals(source, found.single().animeSource)
        }
        assertEquals(6, TestServer.requests.size)
    }

    @Test
    fun emptyPageGivesNoResults() {
        TestServer.page("/", "<html><body></body></html>")
        // A page without result items gives an empty list, not an error.
        assertEquals(emptyList<Anime>(), AnimeLoader.fromSource(AnimeSource.ANIMESGRATISBR).searchAnimes("x").blockingFirst())
    }
}
