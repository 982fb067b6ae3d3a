/*
 * Runs the ANIMESKING, ANIMESUP, ANITUBE, MYANIMELIST and NOWANIMES loaders against TestServer
 * pages, checking search, detail, episodes and links. Links are kept as one list per emission.
 * Episodes and links are flattened to strings so that a whole result is compared at once.
 * loadDetail is expected to fill the anime it is given, so the tests read its fields from the same
 * object afterwards. Serving a path again mid-test replaces that page for the next call.
 */
package xyz.gl.animesgratisbr.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AnimeLoader
import unnamed.TestServer
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

/** Animesking, Animesup, Anitube, Myanimelist and Nowanimes against pages on the local server. */
@RunWith(RobolectricTestRunner::class)
class WrittenLoadersATest {
    /**
     * A getter, so each use reads the server's url rather than a copy taken at construction.
     */
    private val u get() = TestServer.url

    @Before
    fun setUp() = TestServer.reset()

    private fun page(path: String, body: String) = TestServer.page(path, body)
    /**
     * toList collects every emitted list, so each player or stream keeps its own inner list. An
     * empty outer list means nothing was emitted.
     */
    private fun links(loader: AnimeLoader, anime: Anime): List<List<LinkPlay>> = loader.loadLinkPlays(anime, 0).toList().blockingGet()
    private fun eps(list: List<Episode>) = list.map { "${it.link} ${it.name} ${it.season} ${it.isDubbed}" }
    /**
     * An empty referer shows up as two spaces between the quality and the dubbed flag.
     */
    private fun lp(list: List<LinkPlay>) = list.map { "${it.link} ${it.label} ${it.quality} ${it.referer} ${it.isDubbed} ${it.isIframe}" }

    /** The hops that Animesking and Nowanimes share: episode, redirect, iframe, players. */
    private fun hops(player2: String) {
        // /ep/1 redirects to /hop, whose iframe leads to /player. Its two redirects reach /s1 and
        // /s2, and each is expected to give one list of links.
        page("/ep/1", "<script>window.location.href = '$u/hop';</script>")
        page("/hop", "<iframe src='$u/player'></iframe>")
        page("/player", "<script>window.location.href = '$u/s1'; window.location.href = '$u/s2'</script>")
        page("/s1", "<script>sources: [{file:'$u/v.mp4'}]</script>")
        page("/s2", player2)
    }

    @Test
    fun animesking() {
        val loader = AnimeLoader.fromSource(AnimeSource.ANIMESKING)
        // The search request carries ?s=one+piece and falls back to this page at "/".
        page("/", "<div class=listagem><div class=item><a href='$u/a/op'></a><h2 class=titulo>One Piece</h2></div></div>")
        val anime = loader.searchAnimes("One Piece").blockingFirst().single()
        assertEquals("/?s=one+piece", TestServer.requests.last().path)
        assertEquals("$u/a/op One Piece ANIMESKING", "${anime.link} ${anime.title} ${anime.animeSource}")

        // Episode names come from the numbers. "Episódio 02 Parte 2" is expected to be dropped,
        // and the episodes in the Dublado block are dubbed.
        page("/a/op", "<div class=cAniInfosInfosInfo>Ano 2019 <i class=riverIconTv></i></div><div class=tab_content>" +
            "<div class=um_terco><strong>Legendado</strong><a href='/ep/1'>Episódio 01</a><a href='/ep/9'>Episódio 02 Parte 2</a></div>" +
            "<div class=um_terco><strong>Dublado</strong><a href='/ep/d'>Episódio 10</a></div></div>")
        loader.loadDetail(anime).blockingFirst()
        assertEquals("2019 false", "${anime.year} ${anime.isMovie}")
        assertEquals(listOf("$u/ep/1 1 0 false", "$u/ep/d 10 0 true"), eps(loader.loadEpisodes(anime).blockingFirst()))

        hops("<iframe src='https://host.com/e/1'></iframe>")
        // The /s1 sources give a direct link with quality 0 and /s1 as referer. The iframe on /s2
        // is kept as an iframe link, labelled with its host and with no referer.
        assertEquals(listOf(listOf("$u/v.mp4 [AK][DR] 0 $u/s1 false false"), listOf("https://host.com/e/1 [AK][host.com] 0  false true")),
            links(loader, anime).map(::lp))
        // No redirect on the episode page: nothing is emitted.
        page("/ep/1", "<p>gone</p>")
        assertTrue(links(loader, anime).isEmpty())
    }

    private fun animesupPages() {
        // The search request takes its nonce from this home page's dtGonza object.
        page("/", "<script>var dtGonza = {\"api\":\"x\",\"nonce\":\"n1\"};</script>")
        page("/wp-json/dooplay/search/", "{\"7\":{\"title\":\"Naruto Dublado\",\"url\":\"$u/a/n\",\"img\":\"i.jpg\",\"extra\":{\"date\":\"2002\"}}}")
        // "2 - 5" is expected to give season 2 and episode 5.
        page("/a/n", "<div class=wp-content><p>Ninjas</p></div><ul class=episodios><li><div class=numerando>2 - 5</div>" +
            "<a href='$u/ep/5'></a></li></ul><div class=sgeneros><a href='$u/g/acao'>Ação</a></div>")
        page("/ep/5", "<ul><li class=dooplay_player_option data-type=tv data-post=7 data-nume=1></li></ul>")
        page("/wp-admin/admin-ajax.php", "{\"embed_url\":\"$u/player\"}")
        // The "1080p" label gives 1080. The second source has no label and is expected at 720.
        page("/player", "<script>sources: [{file:\"$u/v.mp4\",label:\"1080p\",},\n{file:\"$u/w.mp4\",}]</script>")
    }

    @Test
    fun animesup() {
        val loader = AnimeLoader.fromSource(AnimeSource.ANIMESUP)
        animesupPages()
        // Only "naruto" is expected in the keyword: the season words are dropped and the rest is
        // lowercased.
        val anime = loader.searchAnimes("Naruto Season 2").blockingFirst().single()
        assertEquals("/wp-json/dooplay/search/?keyword=naruto&nonce=n1", TestServer.requests.last().path)
        assertEquals("$u/a/n Naruto i.jpg 2002 true", "${anime.link} ${anime.title} ${anime.imageUrl} ${anime.year} ${anime.isDubbed}")

        loader.loadDetail(anime).blockingFirst()
        assertEquals("Ninjas false [Ação]", "${anime.synopsis} ${anime.isMovie} ${anime.categories.map { it.label }}")
        assertEquals(listOf("$u/ep/5 5 2 false"), eps(loader.loadEpisodes(anime).blockingFirst()))

        assertEquals(listOf(listOf("$u/v.mp4 [AU][DR] 1080 $u/ep/5 true false", "$u/w.mp4 [AU][DR] 720 $u/ep/5 true false")),
            links(loader, anime).map(::lp))
        // The player POST takes post, nume and type from the option on the episode page.
        assertEquals("action=doo_player_ajax&post=7&nume=1&type=tv", TestServer.requests.first { it.method == "POST" }.body.readUtf8())

        // A movie: the player options of the detail page become its episodes, which feed the player request
        page("/a/n", "<div class=wp-content><p>Film</p></div><li class=dooplay_player_option data-type=movie data-post=8 data-nume=2></li>")
        loader.loadDetail(anime).blockingFirst()
        assertEquals(2, links(loader, anime).single().size)
        assertEquals("action=doo_player_ajax&post=8&nume=2&type=movie", TestServer.requests.last { it.method == "POST" }.body.readUtf8())
    }

    @Test
    fun animesupFromAnotherSourceNeedsTheSameYear() {
        animesupPages()
        // This anime does not come from ANIMESUP. The test expects its links to come from the
        // ANIMESUP search result only when the years agree.
        val raw = Anime("$u/mal/1", "Naruto", "", false, "", year = "2019")
        raw.episodes = listOf(Episode("$u/mal/1_4", "5"))
        // The same title from another year is no match: one empty list.
        assertEquals(listOf(emptyList<LinkPlay>()), links(AnimeLoader.fromSource(AnimeSource.ANIMESUP), raw))
        raw.year = "2002"
        assertEquals(2, links(AnimeLoader.fromSource(AnimeSource.ANIMESUP), raw).single().size)
    }

    @Test
    fun anitube() {
        val loader = AnimeLoader.fromSource(AnimeSource.ANITUBE)
        page("/", "<div class=aniItem><a href='$u/a/op'><div class=aniItemNome>One Piece Dublado – Todos os Episódios</div>" +
            "<div class=aniCC>Filme</div></a></div>")
        val anime = loader.searchAnimes("One Piece").blockingFirst().single()
        assertEquals("/?s=one+piece", TestServer.requests.last().path)
        assertEquals("$u/a/op One Piece true true", "${anime.link} ${anime.title} ${anime.isMovie} ${anime.isDubbed}")

        // Each anchor's own text decides its dubbed flag.
        page("/a/op", "<div class=boxAnimeSobreLinha>Ano: 2020</div><div class=pagAniListaContainer>" +
            "<a href='$u/e/1'>Episódio 01 Dublado</a><a href='$u/e/2'>Episódio 02</a></div>")
        loader.loadDetail(anime).blockingFirst()
        assertEquals("2020", anime.year)
        assertEquals(listOf("$u/e/1 1 0 true", "$u/e/2 2 0 false"), eps(loader.loadEpisodes(anime).blockingFirst()))

        // The labels "480p" and "HD" are expected as 480 and 720.
        page("/e/1", "<script>sources: [{file:'$u/v.mp4',label:'480p'},{file:'$u/w.mp4',label:'HD'}]</script>")
        assertEquals(listOf(listOf("$u/v.mp4 [AT][DR] 480 $u/e/1 false false", "$u/w.mp4 [AT][DR] 720 $u/e/1 false false")),
            links(loader, anime).map(::lp))
        // The last request, for the episode page, is expected to send the detail page as Referer.
        assertEquals("$u/a/op", TestServer.requests.last().getHeader("Referer"))
    }

    @Test
    fun myanimelist() {
        val loader = AnimeLoader.fromSource(AnimeSource.MYANIMELIST)
        // Without its page, the genre list is empty.
        assertTrue(loader.loadCategories().blockingFirst().isEmpty())
        // Only the Genres section is expected: its header row, then Action with the count removed.
        // Hentai and the Rankings section are left out.
        page("/anime.php", "<div class=anime-manga-search><div class=normal_header>Genres <a>x</a></div><div class=genre-link>" +
            "<a class=genre-name-link href='/g/1'>Action (4,000)</a><a class=genre-name-link href='/g/12'>Hentai (9)</a></div>" +
            "<div class=normal_header>Rankings</div><div class=genre-link><a class=genre-name-link href='/r'>Top</a></div></div>")
        assertEquals(listOf("true Genres", "false Action"), loader.loadCategories().blockingFirst().map { "${it.isHeader} ${it.title}" })

        // The image url is expected with the size segment and query removed and the extension set
        // to .jpg. "(TV)" is removed from the title, and "Season 2" later gives season 2.
        page("/search/prefix.json", "{\"categories\":[{\"items\":[{\"url\":\"$u/anime/1/X\",\"name\":\"X Season 2 (TV)\",\"id\":\"1\"," +
            "\"image_url\":\"$u/r/50x70/i.webp?s=1\",\"payload\":{\"start_year\":\"2016\",\"media_type\":\"TV\",\"score\":\"8.1\"}}]}]}")
        val anime = loader.searchAnimes("x").blockingFirst().single()
        assertEquals("/search/prefix.json?type=anime&keyword=x", TestServer.requests.last().path)
        assertEquals("$u/anime/1/X X Season 2 $u/i.jpg false 2016 1", "${anime.link} ${anime.title} ${anime.imageUrl} ${anime.isMovie} ${anime.year} ${anime.animeId}")

        page("/anime/1/X", "<div id=content>Type: TV Episodes: 12</div><div class=spaceit>Episodes: 12 Aired: Apr 3, 2016 to ?</div>" +
            "<a href='/anime/genre/1/Action'>Action</a><span itemprop=ratingValue>8.1</span><span itemprop=ratingCount>100</span>" +
            "<p itemprop=description>Syn</p><a href='$u/anime/1/X/userrecs'>Recs</a>")
        loader.loadDetail(anime).blockingFirst()
        assertEquals("false 2016 12 8.1 100 Syn 2 [$u/anime/genre/1/Action]", "${anime.isMovie} ${anime.year} ${anime.episodeCount} ${anime.rating} " +
            "${anime.ratingCount} ${anime.synopsis} ${anime.season} ${anime.categories.map { it.link }}")

        // The count "(0/3)" is expected to give three episodes named 1 to 3, linked as episodesUrl
        // plus _0, _1 and _2.
        page("/anime/1/X/episode", "<span class=fs10>(0/3)</span>")
        assertEquals("$u/anime/1/X/episode", anime.episodesUrl)
        assertEquals(listOf("_0 1", "_1 2", "_2 3"), loader.loadEpisodes(anime).blockingFirst().map { it.link.removePrefix(anime.episodesUrl) + " " + it.name })

        // Recommendations get the same image rewrite, and "(OVA)" is removed from the title.
        page("/anime/1/X/userrecs", "<div class=js-scrollfix-bottom-rel><table><tr><td><a href='$u/anime/2/Y'>" +
            "<img data-src='$u/r/50x70/y.jpg?s=2'></a><strong>Y (OVA)</strong></td></tr></table></div>")
        assertEquals(listOf("$u/anime/2/Y Y $u/y.jpg"), loader.loadAnimesEmpty(anime).blockingFirst().map { "${it.link} ${it.title} ${it.imageUrl}" })
    }

    @Test
    fun nowanimes() {
        val loader = AnimeLoader.fromSource(AnimeSource.NOWANIMES)
        page("/", "<ul><li class=cat-item><a href='$u/c/acao'>Ação</a></li></ul>")
        assertEquals(listOf("Ação"), loader.loadCategories().blockingFirst().map { it.title })
        val item = "<div class=listagem><div class=item><a href='$u/a/n'><img src='i.jpg'></a><h2 class=titulo>Naruto</h2></div></div>"
        // Registered at the exact path with its query, so it wins over any page at "/".
        page("/?s=naruto", item)
        val anime = loader.searchAnimes("Naruto").blockingFirst().single()
        assertEquals("$u/a/n Naruto i.jpg", "${anime.link} ${anime.title} ${anime.imageUrl}")

        // "Parte 2" is expected to be dropped. totalEpisodes is 12, the highest episode number,
        // not the two episodes kept. The Home breadcrumb is not a category.
        page("/a/n", "<div class=content-single><p>Syn</p></div><span class=info-video>2002</span><div class=tab_content><div class=um_terco>" +
            "<strong>Dublado</strong><a href='$u/ep/1'>Episódio 01</a><a href='$u/ep/9'>Parte 2</a><a href='$u/ep/12'>Episódio 12</a></div></div>" +
            "<div class=breadcrumb><a href='$u'>Home</a><a href='$u/c/acao'>Ação</a></div>$item")
        loader.loadDetail(anime).blockingFirst()
        assertEquals("Syn 2002 false 12 [Ação]", "${anime.synopsis} ${anime.year} ${anime.isMovie} ${anime.totalEpisodes} ${anime.categories.map { it.label }}")
        assertEquals(listOf("$u/ep/1 1 0 true", "$u/ep/12 12 0 true"), eps(loader.loadEpisodes(anime).blockingFirst()))
        // The related list comes from the listing embedded in the detail page.
        assertEquals(listOf("$u/a/n"), loader.loadAnimesEmpty(anime).blockingFirst().map { it.link })

        // Here /s2 holds a video tag, so its link is a direct one with /s2 as referer instead of
        // an iframe.
        hops("<video><source src='$u/w.mp4'></video>")
        assertEquals(listOf(listOf("$u/v.mp4 [NA][DR] 0 $u/s1 true false"), listOf("$u/w.mp4 [NA][DR] 0 $u/s2 true false")),
            links(loader, anime).map(::lp))

        // A detail page without episodes: the other fields are set, totalEpisodes stays 0.
        page("/a/n", "<div class=content-single><p>Other</p></div><div class=breadcrumb></div>")
        // A fresh anime, so no field is left over from the earlier loadDetail.
        val bare = loader.loadDetail(Anime("$u/a/n", "N", "", false, "")).blockingFirst()
        assertEquals("Other 0 0", "${bare.synopsis} ${bare.episodes.size} ${bare.totalEpisodes}")
    }
}
