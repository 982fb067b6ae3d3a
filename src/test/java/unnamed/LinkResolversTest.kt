/*
 * Checks the link resolvers, which read embed pages, APIs and HLS playlists from TestServer and
 * turn them into LinkPlay lists. Most resolvers report through a LinkCallback on the main thread.
 * The delivered helper starts one resolver, pumps the Robolectric main looper until enough lists
 * arrive or five seconds pass, and returns what came in. summary flattens each LinkPlay to link,
 * label, quality and HLS flag, so whole results can be compared as strings.
 */
package unnamed

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.gl.animesgratisbr.api.provider.Rovideo
import xyz.gl.animesgratisbr.model.LinkPlay

@RunWith(RobolectricTestRunner::class)
class LinkResolversTest {

    @Before
    fun setUp() = TestServer.reset()

    /** Starts a resolver and gathers what reaches the callback on the main thread (waits up to 5 s for [lists] lists). */
    private fun delivered(lists: Int = 1, start: (LinkCallback) -> Unit): List<List<LinkPlay>> {
        val got = CopyOnWriteArrayList<List<LinkPlay>>()
        start(object : LinkCallback {
            override fun onLinksLoaded(links: List<LinkPlay>) {
                // Every delivery must happen on the main looper, never on a worker thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                got.add(links)
            }
        })
        val end = System.currentTimeMillis() + 5000
        // Sleeping briefly and then idling the main looper lets callbacks posted by worker threads
        // run. If nothing comes, the loop stops after five seconds and returns whatever arrived.
        while (got.size < lists && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return got
    }

    private fun List<LinkPlay>.summary() = map { "${it.link} ${it.label} ${it.quality} ${it.isHls}" }

    @Test
    fun sourcesListIsReadWithTheGivenRefererOriginAndHeaders() {
        val url = TestServer.page(
            "/vodstream.xyz/e/1",
            "<script>jwplayer('v').setup({sources: [{file: '/media/720.mp4', label: '720p'}," +
                " {file: 'https://cdn.example/m.m3u8', label: 'auto'}], image: 'x.jpg'})</script>"
        )
        val links = delivered {
            VodStreamLoader.loadLinks(url, "[AO][VS]", "https://site.example/ep/1", mapOf("User-Agent" to "ua"), it)
        }.single()
        // The relative file is resolved against TestServer. The m3u8 entry is flagged HLS. The
        // "auto" label carries no number, yet the expected quality is 720.
        assertEquals(
            listOf("${TestServer.url}/media/720.mp4 [AO][VS] 720 false", "https://cdn.example/m.m3u8 [AO][VS] 720 true"),
            links.summary()
        )
        // Links keep the embed page as their referer, not the site referer that was passed in.
        assertEquals(url, links[0].referer)
        val request = TestServer.requests.single()
        assertEquals("https://site.example/ep/1", request.getHeader("Referer"))
        // Origin is the passed referer cut down to its scheme and host.
        assertEquals("https://site.example", request.getHeader("Origin"))
        assertEquals("ua", request.getHeader("User-Agent"))
    }

    @Test
    fun sourceTagsGiveTheirLabelsQualityOrTheGivenOne() {
        val url = TestServer.page(
            "/mp4upload/embed-1.html",
            "<video><source src=\"/a.mp4\" label=\"1080p\"><source src=\"https://cdn.example/b.mp4\"></video>"
        )
        val links = delivered { Mp4UploadLoader.loadLinks(url, "[AK][MP4]", 480, emptyMap(), it) }.single()
        // A labelled source takes the number from its label (1080). An unlabelled one falls back
        // to the given 480.
        assertEquals(
            listOf("${TestServer.url}/a.mp4 [AK][MP4] 1080 false", "https://cdn.example/b.mp4 [AK][MP4] 480 false"),
            links.summary()
        )
        // With no referer given the page itself is sent as one.
        assertEquals(url, TestServer.requests.single().getHeader("Referer"))
    }

    @Test
    fun feurlAsksItsApiForTheSources() {
        val url = TestServer.url + "/v/abc12"
        TestServer.page("/api/source/abc12", "{\"success\":true,\"data\":[{\"file\":\"https://cdn.example/1.mp4\",\"label\":\"360p\",\"type\":\"mp4\"}]}")
        // The id after /v/ selects the api path, and the "360p" label becomes quality 360.
        val links = delivered { FeurlLinkLoader.loadLinks(url, "[AB][FE]", emptyMap(), it) }.single()
        assertEquals(listOf("https://cdn.example/1.mp4 [AB][FE] 360 false"), links.summary())
        assertEquals("POST", TestServer.requests.single().method)
    }

    @Test
    fun doodAsksItsPassPathAndAppendsTheToken() {
        TestServer.page("/pass_md5/99-1/tk42", "https://cdn.example/dl~")
        val url = TestServer.page(
            "/dood.to/e/1",
            "<script>\$.get('/pass_md5/99-1/tk42', function(data){ player.src(data + makePlay()); });" +
                " function makePlay(){ return a + \"?token=tk42&expiry=\" + Date.now(); }</script>"
        )
        // Two requests occur: the embed page, then its pass path. The pass path body becomes the
        // start of the link.
        val link = delivered { DoodLoader.fetchLinks(url, "[AS][DD]", "https://site.example/", it) }.single().single()
        // The link must be the pass path body plus ten letters or digits, then the token from the
        // script and a numeric expiry.
        assertTrue(link.link, Regex("https://cdn\\.example/dl~[A-Za-z0-9]{10}\\?token=tk42&expiry=\\d+").matches(link.link))
        assertEquals(url, TestServer.requests.last().getHeader("Referer"))
    }

    @Test
    fun hlsMasterPlaylistGivesItsVariants() {
        val url = TestServer.page(
            "/openstream.io/hls/1/master.m3u8",
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1280x720\nhttps://cdn.example/720.m3u8\n"
        )
        // Each variant's quality is the height from RESOLUTION. The relative variant is resolved
        // against the master playlist's directory.
        assertEquals(
            listOf("${TestServer.url}/openstream.io/hls/1/360/index.m3u8 [NA][OS] 360 true", "https://cdn.example/720.m3u8 [NA][OS] 720 true"),
            M3u8Parser.extractLinks(url, "[NA][OS]").summary()
        )
        val media = TestServer.page("/media.m3u8", "#EXTM3U\n#EXTINF:10,\nseg0.ts\n")
        // A media playlist has no variants, so it is returned itself with quality 0.
        assertEquals(listOf("$media [NA][OS] 0 true"), M3u8Parser.extractLinks(media, "[NA][OS]").summary())
    }

    @Test
    fun directStreamIsResolvedToItsVariants() {
        // Links whose path ends in .m3u8 are accepted, even with a query string. The .mp4 link is
        // not.
        assertTrue(DirectStreamResolver.accepts("https://cdn.example/ep1.m3u8?t=1"))
        assertFalse(DirectStreamResolver.accepts("https://host.example/e/1/ep1.mp4"))
        val url = TestServer.page("/hls/ep1.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1280x720\n720.m3u8\n")
        val links = delivered { DirectStreamResolver.resolve(url, "[AG][DR]", "https://site.example/", it) }.single()
        assertEquals(listOf("${TestServer.url}/hls/720.m3u8 [AG][DR] 720 true"), links.summary())
    }

    @Test
    fun pageWithoutLinksDeliversAnEmptyListAndAFailedRequestNothing() {
        val url = TestServer.page("/rovideo/e/1", "<html><body>Video removed</body></html>")
        // A page that loads but has no player still delivers one empty list.
        assertEquals(listOf(emptyList<LinkPlay>()), delivered { Rovideo.loadLinks(url, "[MA][RO]", "", it) })
        // Feurl's api answers 404 here: no JSON, so the failure is logged and nothing is delivered.
        assertTrue(delivered { FeurlLinkLoader.loadLinks(TestServer.url + "/v/gone", "[AB][FE]", emptyMap(), it) }.isEmpty())
    }

    @Test
    fun bloggerStreamsMapTheirFormatIdsAndCarryDubbed() {
        val url = TestServer.page(
            "/blogger/video.g?token=1",
            "<script>var VIDEO_CONFIG = {\"streams\":[{\"play_url\":\"https://cdn.example/a\",\"format_id\":22}," +
                "{\"play_url\":\"https://cdn.example/b\",\"format_id\":18}]}</script>"
        )
        val links = delivered { BloggerLinkFetcher.fetchLinks(url, "[MA][BG]", true, it) }.single()
        // Format id 22 maps to 720 and 18 to 360. The true argument marks every link as dubbed.
        assertEquals(listOf("https://cdn.example/a [MA][BG] 720 false", "https://cdn.example/b [MA][BG] 360 false"), links.summary())
        assertTrue(links.all { it.isDubbed })
    }

    @Test
    fun streamxGivesTheOpenLinkThenItsSourcesWithPlaylistsExpanded() {
        val master = TestServer.page("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=854x480\nv480.m3u8\n")
        val url = TestServer.page(
            "/streamx.me/e/1",
            "<script>window.open('https://dl.example/ep_480p.mp4');\n" +
                "var player = {sources: [{\"file\":\"https://lh3.google.example/v\",\"label\":\"1080p\"},{\"file\":\"$master\",\"label\":\"auto\",\"type\":\"hls\"}]};</script>"
        )
        // Two deliveries are expected: the window.open link first, then the player's sources.
        val lists = delivered(2) { StreamxSource.loadLinks(url, "YA", "https://site.example/", it) }
        // The opened file's quality comes from "480p" in its name. The bare label "YA" is wrapped
        // as "[YA]" and given the "[DR]" tag.
        assertEquals(listOf("https://dl.example/ep_480p.mp4 [YA][DR] 480 false"), lists[0].summary())
        // The non-HLS source keeps its label's 1080. The HLS source is replaced by its master
        // playlist's variants, so the 480 variant appears.
        assertEquals(
            listOf("https://lh3.google.example/v [YA][GV] 1080 false", "${TestServer.url}/hls/v480.m3u8 [YA][HLS] 480 true"),
            lists[1].summary()
        )
    }

    @Test
    fun streamVnReadsThePlayerItsEmbedPageAsksFor() {
        val api = TestServer.page("/streamvn/api/1", "[{\"player_jw\": \"jwplayer('p').setup({sources: [\\n{file: 'https://cdn.example/v.mp4', label: '720p'}\\n]})\"}]")
        val url = TestServer.page("/streamvn/embed/1", "<script>var url = '$api';</script>")
        // The embed page only names the api url. The api's JSON carries the player script whose
        // sources are read.
        val links = delivered { StreamVnLinks.loadPlayLinks(url, "[AH][SV]", "", "https://site.example/", it) }.single()
        assertEquals(listOf("https://cdn.example/v.mp4 [AH][SV] 720 false"), links.summary())
        assertEquals(url, links[0].referer)
        // The api request is sent with the embed page as Referer, and the links keep the embed
        // page as their referer.
        assertEquals(url, TestServer.requests.last().getHeader("Referer"))
    }

    @Test
    fun youtubeOffersOnlyTheFormatsWithoutBitrate() {
        val url = TestServer.page(
            "/youtube/watch",
            "<script>var player = {\"formats\": [{\"itag\": 18, \"url\": \"https://yt.example/18\", \"height\": 360, \"bitrate\": 96}," +
                " {\"itag\": 137, \"url\": \"https://yt.example/137\", \"height\": 1080}]};</script>"
        )
        val links = delivered { YoutubeExtractor.extract(RuntimeEnvironment.getApplication(), "$url?v=abc", "[YT]", it) }
        // Only the format without a bitrate field is kept, so the itag 18 entry is dropped and a
        // single list arrives.
        assertEquals(listOf(listOf("https://yt.example/137 [YT] 1080 false")), links.map { it.summary() })
    }
}
