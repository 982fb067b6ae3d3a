/*
 * Drives the ANIMESONEHD, ANIMESONLINEBR, ANIMESONLINE, MEUANIME, MEUSANIMES and YAYANIMES loaders
 * against pages served by TestServer, checking search, detail, episode and link results along with
 * the requests they send. Each test registers its pages first. It then calls searchAnimes,
 * loadDetail, loadEpisodes and loadLinkPlays in that order, feeding each result into the next
 * step. The paths given to TestServer.page are the ones the loaders are expected to request. Any
 * other path gets 404, and the failure tests rely on this to check that errors end in empty
 * results.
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
class WrittenLoadersBTest {

    @Before
    fun setUp() = TestServer.reset()

    /**
     * Blocks until every list of links has been emitted and joins them in emission order, so a
     * test sees one flat list however many players there are.
     */
    private fun links(loader: AnimeLoader, anime: Anime): List<LinkPlay> =
        loader.loadLinkPlays(anime, 0).blockingIterable().flatten()

    /**
     * Builds a minimal anime of the given source whose episodes hold the given links, each paired
     * with "1". The first link passed is the episode the tests load at index 0.
     */
    private fun anime(link: String, source: AnimeSource, vararg episodes: String) =
        Anime(link, "X", "", false, "", animeSource = source).apply { this.episodes = episodes.map { Episode(it, "1") } }

    /**
     * Returns the first recorded request with exactly this path. It throws if no such request was
     * made, which fails the test. Used to read POST bodies.
     */
    private fun sent(path: String) = TestServer.requests.first { it.path == path }

    @Test
    fun animesOneHdReadsSiteWithWebViewCookie() {
        // The cookie and user agent are stored for the source's url. The assertions below expect
        // both on the very first request.
        CookieHelper.setCookie("cf=1", AnimeSource.ANIMESONEHD.url)
        CookieHelper.setUserAgent("UA", AnimeSource.ANIMESONEHD.url)
        // The search request "/?s=one+piece" has no page of its own and falls back to this one at
        // "/". The relative href and the full heading are expected back as link "one-piece", title
        // "One Piece" and dubbed.
        TestServer.page("/", """<div class="video-conteudo"><a href="videos/one-piece-episodio-12"><h2>One Piece Episódio 12 Dublado (HD)</h2></a></div>""")
        TestServer.page("/one-piece", """<span id="dataLancamento">1999</span><ul class="episodios"><a href="/op-1"><span>1</span></a></ul>""")
        val media = TestServer.page("/media/1.mp4", "data")
        TestServer.page("/op-1", """<video><source src="$media"></video>""")
        val loader = AnimeLoader.fromSource(AnimeSource.ANIMESONEHD)

        val anime = loader.searchAnimes("One Piece").blockingFirst().single()
        assertEquals("/?s=one+piece", TestServer.requests[0].path)
        assertEquals("cf=1", TestServer.requests[0].getHeader("Cookie"))
        assertEquals("UA", TestServer.requests[0].getHeader("User-Agent"))
        assertEquals(listOf("one-piece", "One Piece", true), listOf(anime.link, anime.title, anime.isDubbed))

        val detail = loader.loadDetail(anime).blockingFirst()
        assertEquals("1999", detail.year)
        val episodes = loader.loadEpisodes(detail).blockingFirst()
        assertEquals(listOf("/op-1" to "1"), episodes.map { it.link to it.name })

        val link = links(loader, detail).single()
        // Size 4 is the byte length of the "data" body served at the media url.
        assertEquals(listOf(media, "[AO][DR]", 720, 4L, true), listOf(link.link, link.label, link.quality, link.size, link.isDubbed))
    }

    @Test
    fun animesOneHdDropsLinkWithoutSizeAndEmptySearch() {
        // No page exists at /missing.mp4, so that request answers 404. The test expects no link at
        // all rather than one without a size.
        TestServer.page("/ep", """<video><source src="${TestServer.url}/missing.mp4"></video>""")
        val loader = AnimesOneHdSource()
        assertTrue(links(loader, anime("/a", AnimeSource.ANIMESONEHD, "/ep")).isEmpty())
        // A results page with none of the expected markup yields an empty list, not an error.
        TestServer.page("/", "<div>nada</div>")
        assertTrue(loader.searchAnimes("x").blockingFirst().isEmpty())
    }

    @Test
    fun animesOnlineBrReadsSiteAndBothPlayers() {
        TestServer.page("/", """<div id="content-animes"><article><a href="anime/naruto" title="Naruto (TV) Dublado"></a></article></div>""")
        TestServer.page("/anime/naruto", """<span itemprop="copyrightYear">2002</span><section id="list-epis"><a href="/ep/7">Episódio 07</a></section>""")
        // The sizes 2 and 3 asserted below are the byte lengths of "aa" and "bbb".
        val a = TestServer.page("/media/a.mp4", "aa")
        val b = TestServer.page("/media/b.mp4", "bbb")
        // The anchor's text and lang attribute are expected to be posted to /video as
        // tipo=HD&vid=55. The answer to that post holds the second source.
        TestServer.page("/ep/7", """<video id="my-video"><source src="$a"></video><div id="contentVideo"><a lang="55">HD</a></div>""")
        TestServer.page("/video", """<source src="$b">""")
        val loader = AnimeLoader.fromSource(AnimeSource.ANIMESONLINEBR)

        val anime = loader.searchAnimes("Naruto").blockingFirst().single()
        assertEquals("/?s=naruto", TestServer.requests[0].path)
        // Unlike ANIMESONEHD, this loader is expected to keep the absolute detail url. "Episódio
        // 07" is expected as episode name "7".
        assertEquals(listOf(TestServer.url + "/anime/naruto", "Naruto", true), listOf(anime.link, anime.title, anime.isDubbed))

        val detail = loader.loadDetail(anime).blockingFirst()
        assertEquals(listOf("2002", false), listOf(detail.year, detail.isMovie))
        assertEquals(listOf("/ep/7" to "7"), loader.loadEpisodes(detail).blockingFirst().map { it.link to it.name })

        val links = links(loader, detail)
        assertEquals(listOf(a to 2L, b to 3L), links.map { it.link to it.size })
        assertTrue(links.all { it.label == "[AB][DR]" && it.referer == "/ep/7" && it.isDubbed })
        assertEquals("tipo=HD&vid=55", sent("/video").body.readUtf8())
    }

    @Test
    fun animesOnlineBrKeepsAnimeWithoutYearAsIs() {
        // The anime is built on the page's full url. Without a year span the detail keeps an empty
        // year, isMovie false and no episodes, even though the section holds an anchor.
        val anime = Anime(TestServer.page("/a", """<section id="list-epis"><a href="/f">Filme</a></section>"""), "F", "", false, "")
        val detail = AnimesOnlineBrSource().loadDetail(anime).blockingFirst()
        assertEquals(listOf("", false, 0), listOf(detail.year, detail.isMovie, detail.episodes.size))
    }

    @Test
    fun animesOnlineReadsSite() {
        TestServer.page("/", """<div class="videos"><div class="video"><a href="/anime/naruto"></a><h2>Naruto (2002) Dublado HD</h2><span class="video-data">Ano 2002</span></div></div>""")
        TestServer.page("/anime/naruto", """<ul class="post-infos"><li>Ano: 2002</li></ul><ul class="episodios"><h2>Temporada 1</h2><a href="/ep/1">Episódio 01</a></ul>""")
        TestServer.page("/ep/1", """<video id="video"><source src="https://cdn.test/v.mp4"></video>""")
        val loader = AnimeLoader.fromSource(AnimeSource.ANIMESONLINE)

        val anime = loader.searchAnimes("Naruto").blockingFirst().single()
        assertEquals(listOf("/anime/naruto", "Naruto", "2002", true, false), listOf(anime.link, anime.title, anime.year, anime.isDubbed, anime.isMovie))

        val detail = loader.loadDetail(anime).blockingFirst()
        assertEquals(listOf("2002", false), listOf(detail.year, detail.isMovie))
        assertEquals(listOf("/ep/1" to "1"), loader.loadEpisodes(detail).blockingFirst().map { it.link to it.name })

        val link = links(loader, detail).single()
        assertEquals(listOf("https://cdn.test/v.mp4", "[AO][DR]", "/ep/1", true), listOf(link.link, link.label, link.referer, link.isDubbed))
    }

    @Test
    fun animesOnlineWithoutPlayerOrResultsGivesNothing() {
        // A video tag without a source gives no links. With no page at "/", the search gets 404
        // and still emits an empty list.
        TestServer.page("/ep", "<video></video>")
        val loader = AnimesOnlineSource()
        assertTrue(links(loader, anime("/a", AnimeSource.ANIMESONLINE, "/ep")).isEmpty())
        assertTrue(loader.searchAnimes("x").blockingFirst().isEmpty())
    }

    @Test
    fun meuanimeReadsSiteWithItsAnimeId() {
        TestServer.page("/search.php", """<div class="boxAnimeBusca"><a href="/anime/naruto">Naruto (Dublado)</a></div>""")
        TestServer.page("/anime/naruto", """<span itemprop="copyrightYear">2002</span><script>var IDANIME = '123';</script>""")
        // /ep/1 is listed twice; the expected episodes hold it once, in first-seen order.
        TestServer.page("/epsAll.php", """<div class="menuEpsList"><a href="/ep/1">Episodio 1</a></div>
            <div class="menuEpsList"><a href="/ep/1">Episodio 1</a></div><div class="menuEpsList"><a href="/ep/2">Episodio 2</a></div>""")
        val media = TestServer.page("/media/v.mp4", "video")
        TestServer.page("/ep/1", """<iframe class="playerIframe" src="/embed/1"></iframe>""")
        // The media url carries ?itag=22, yet its request still finds /media/v.mp4 through the
        // query fallback. Size 5 is the length of "video".
        TestServer.page("/embed/1", """<video><source src="$media?itag=22"></video>""")
        val loader = AnimeLoader.fromSource(AnimeSource.MEUANIME)

        val anime = loader.searchAnimes("Naruto").blockingFirst().single()
        // Search is a form POST whose body holds the lowercased query.
        assertEquals("busca=naruto", sent("/search.php").body.readUtf8())
        assertEquals(listOf("/anime/naruto", "Naruto"), listOf(anime.link, anime.title))

        val detail = loader.loadDetail(anime).blockingFirst()
        assertEquals(listOf("2002", "123"), listOf(detail.year, detail.animeId))
        val episodes = loader.loadEpisodes(detail).blockingFirst()
        // The episodes request posts the animeId read from the IDANIME script variable.
        assertEquals("anime=123", sent("/epsAll.php").body.readUtf8())
        assertEquals(listOf("/ep/1" to "1", "/ep/2" to "2"), episodes.map { it.link to it.name })

        // The loaded episodes are put on the detail before links are asked for at index 0.
        detail.episodes = episodes
        val link = links(loader, detail).single()
        assertEquals(listOf("$media?itag=22", "[MA][GV]", 720, 5L), listOf(link.link, link.label, link.quality, link.size))
    }

    @Test
    fun meuanimeFailingEpisodesPageGivesNoEpisodes() {
        // No /epsAll.php page is served, so the request gets 404 and an empty episode list is
        // expected.
        assertTrue(MeuanimeSource().loadEpisodes(Anime("/a", "A", "", false, "", animeId = "1")).blockingFirst().isEmpty())
    }

    @Test
    fun meusAnimesReadsSite() {
        // The search endpoint answers JSON. The title "Naruto Dublado Ep 5" is expected to become
        // "Naruto", with the dubbed flag set.
        TestServer.page("/wp-admin/admin-ajax.php", """[{"title":"Naruto Dublado Ep 5","url":"/anime/naruto","img":"/i.jpg"}]""")
        TestServer.page("/anime/naruto", """<span id="sinopse_content">Ninja.</span><span class="anime_info_content">Ano: 2002</span>
            <div class="ultEpsContainerItem"><a href="/ep/5">Episódio 5</a></div><div class="anime_generos"><a href="/g/acao">Ação</a></div>""")
        val loader = AnimeLoader.fromSource(AnimeSource.MEUSANIMES)

        val anime = loader.searchAnimes("Naruto Shippuden").blockingFirst().single()
        // Both words of the query go into the termo field, lowercased and joined with '+'.
        assertEquals("action=buscar_episodio_rt&termo=naruto+shippuden", sent("/wp-admin/admin-ajax.php").body.readUtf8())
        assertEquals(listOf("/anime/naruto", "Naruto", "/i.jpg", true), listOf(anime.link, anime.title, anime.imageUrl, anime.isDubbed))

        val detail = loader.loadDetail(anime).blockingFirst()
        assertEquals(listOf("Ninja.", "2002"), listOf(detail.synopsis, detail.year))
        assertEquals(listOf("/g/acao" to "Ação"), detail.categories.map { it.link to it.label })
        assertEquals(listOf("/ep/5" to "5"), loader.loadEpisodes(detail).blockingFirst().map { it.link to it.name })
    }

    @Test
    fun meusAnimesFollowsEmbedFormToPlayer() {
        val u = TestServer.url
        // There are two players. /embed/1 leads through a posted form, a script redirect and an
        // iframe to /player, while /embed/x has no page.
        TestServer.page("/ep/5", """<div class="playerBox"><a href="$u/embed/1">1</a><a href="$u/embed/x">2</a></div>""")
        TestServer.page("/embed/1", """<form method="post" action="$u/embed/2"><input name="k" value="v"></form>""")
        TestServer.page("/embed/2", """<script>window.location.href = "$u/embed/3";</script>""")
        TestServer.page("/embed/3", """<iframe src="$u/player"></iframe>""")
        TestServer.page("/player", """<script>p({sources: [{file:'https://cdn.test/a.mp4',label:'480p'}]})</script>""")

        val lists = MeusAnimesSource().loadLinkPlays(anime("/a", AnimeSource.MEUSANIMES, "/ep/5"), 0).blockingIterable().toList()
        assertEquals("k=v", sent("/embed/2").body.readUtf8())
        // the second player's page is missing: its list is empty
        assertEquals(listOf(1, 0), lists.map { it.size })
        val link = lists[0][0]
        // Quality 480 comes from the "480p" label and the referer is the player page. The label
        // carries the server's host as parsed by java.net.URI.
        assertEquals(listOf("https://cdn.test/a.mp4", "[MSA][${java.net.URI(u).host}]", 480, "$u/player"), listOf(link.link, link.label, link.quality, link.referer))
    }

    @Test
    fun yayAnimesReadsSiteAndAllStreams() {
        val u = TestServer.url
        TestServer.page("/", """<div class="contentBox"><li><a href="$u/one-piece/">One Piece Dublado (1999)</a></li></div>""")
        // "Episódios: 2" is expected to yield two episode urls derived from the anime url; only
        // the first of them has a page.
        TestServer.page("/one-piece/", """<table class="info-geral"><tr><td>Ano: 1999</td></tr></table><span class="num-episodio">Episódios: 2</span>""")
        TestServer.page("/one-piece-episodio-1/", """<script>sources: [{"file":"$u/hls/m.m3u8","type":"hls"},{"file":"https://cdn.test/v.mp4","type":"mp4","label":"480p"}]</script>
            <video class="videoID"><source src="https://cdn.test/g.mp4?itag=18"></video>""")
        // The master playlist's only variant, RESOLUTION=1280x720, is expected as link "low.m3u8"
        // with quality 720.
        TestServer.page("/hls/m.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1280x720\nlow.m3u8\n")
        val loader = AnimeLoader.fromSource(AnimeSource.YAYANIMES)

        val anime = loader.searchAnimes("One Piece").blockingFirst().single()
        assertEquals("/?s=one+piece", TestServer.requests[0].path)
        assertEquals(listOf("$u/one-piece/", "One Piece", true), listOf(anime.link, anime.title, anime.isDubbed))

        val detail = loader.loadDetail(anime).blockingFirst()
        assertEquals(listOf("1999", false), listOf(detail.year, detail.isMovie))
        val episodes = loader.loadEpisodes(detail).blockingFirst()
        assertEquals(listOf("$u/one-piece-episodio-1/" to "1", "$u/one-piece-episodio-2/" to "2"), episodes.map { it.link to it.name })

        val links = links(loader, detail)
        // The order follows the page: the hls stream, then the labelled mp4, then the video tag's
        // source, whose itag=18 is expected as quality 360.
        assertEquals(listOf("low.m3u8", "https://cdn.test/v.mp4", "https://cdn.test/g.mp4?itag=18"), links.map { it.link })
        assertEquals(listOf(720, 480, 360), links.map { it.quality })
        assertEquals(listOf("[YA][Hls]", "[YA][GV]", "[YA][GV]"), links.map { it.label })
        assertEquals("$u/one-piece-episodio-1/", links[0].referer)
    }

    @Test
    fun yayAnimesMovieAndFailedPlaylistKeepWhatWasRead() {
        // "Filme" marks a movie. Its one episode comes from the box-episodio3 href and has an
        // empty name.
        val movie = Anime(TestServer.page("/filme/", """<span class="num-episodio">Filme</span><div class="box-episodio3" href="/f/1"></div>"""), "F", "", false, "")
        val detail = YayAnimesSource().loadDetail(movie).blockingFirst()
        assertEquals(listOf(true, listOf("/f/1" to "")), listOf(detail.isMovie, detail.episodes.map { it.link to it.name }))

        // The hls file has no page, so only the mp4 remains. Its "HD" label is expected as 480 for
        // this loader.
        TestServer.page("/ep", """sources: [{"file":"https://cdn.test/v.mp4","type":"mp4","label":"HD"},{"file":"/none.m3u8","type":"hls"}]""")
        val links = links(YayAnimesSource(), anime("/a", AnimeSource.YAYANIMES, "/ep"))
        assertEquals(listOf("https://cdn.test/v.mp4" to 480), links.map { it.link to it.quality })
    }
}
