/*
 * Checks AnimeLoader against pages served by TestServer, with Robolectric running the Android
 * parts. setUp serves a search page with two results, Naruto's detail page with episodes 06 and
 * 07, and episode 7's player. Each test then replaces pages as it needs. Link callbacks are
 * collected in received, and awaitCallbacks polls for them while it idles the main looper, where
 * the results are delivered.
 */
package unnamed

import android.content.DialogInterface
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay
import xyz.gl.animesgratisbr.R
import xyz.gl.animesgratisbr.view.home.MainActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnimeLoaderTest {
    /**
     * Each callback's list, in arrival order; the tests count its size to tell how many sources
     * answered.
     */
    private val received = mutableListOf<List<LinkPlay>>()
    private val callback = object : LinkCallback {
        override fun onLinksLoaded(links: List<LinkPlay>) { received.add(links) }
    }

    @Before
    fun setUp() {
        // Each test starts from TestServer's reset state before the pages below are served.
        TestServer.reset()
        // Search results, an anime's detail with two episodes, and episode 7's player
        TestServer.page("/", """<div class="result-item"><a href="${TestServer.url}/ac/naruto"></a><div class="title">Naruto (2002)</div><span class="year">2002</span></div>
            <div class="result-item"><a href="${TestServer.url}/ac/bleach"></a><div class="title">Bleach</div></div>""")
        TestServer.page("/ac/naruto", """<span class="year">2002</span><ul class="episodios"><li><a href="${TestServer.url}/ac/naruto-6">Episódio 06</a></li>
            <li><a href="${TestServer.url}/ac/naruto-7">Episódio 07</a></li></ul>""")
        TestServer.page("/ac/naruto-7", "<script>player({sources: [{file:'${TestServer.url}/v/7.mp4',label:'480p'}]})</script>")
    }

    /**
     * Builds an anime of the given source whose only episode is named "7" and links to the served
     * episode-7 page. The title and year are what the other source's search results are matched
     * against.
     */
    private fun anime(source: AnimeSource, title: String = "Naruto", year: String = "2002") =
        Anime("${TestServer.url}/own/naruto", title, "", false, "", year = year, animeSource = source).apply {
            episodes = listOf(Episode("${TestServer.url}/ac/naruto-7", "7"))
        }

    /**
     * Waits up to five seconds for count callbacks, idling the main looper every 20 ms so that
     * posted deliveries run. It returns quietly on timeout, so each test then asserts on received
     * itself.
     */
    private fun awaitCallbacks(count: Int) {
        val end = System.currentTimeMillis() + 5000
        while (received.size < count && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun fromSourceGivesALoaderForEachSource() {
        // Every AnimeSource constant must map to a loader that reports that same source.
        AnimeSource.values().forEach { assertEquals(it, AnimeLoader.fromSource(it).getAnimeSource()) }
    }

    @Test
    fun linksOfAnotherSourceComeFromTheMatchedAnimeAndEpisode() {
        val loader = AnimeLoader.fromSource(AnimeSource.ANICLUBE)
        // toList collects one list per matched candidate; here the single Naruto result gives one
        // list with one link.
        val lists = loader.loadLinkPlays(anime(AnimeSource.CRUNCHYROLL), 0).toList().blockingGet()
        assertEquals(listOf("${TestServer.url}/v/7.mp4"), lists.single().map { it.link })
        assertEquals("[AC][DR]", lists.single().single().label)
        // The quality 480 comes from the player's "480p" label.
        assertEquals(480, lists.single().single().quality)
        // Another year: the candidate is refused and an empty list stands for it
        assertEquals(listOf(emptyList<LinkPlay>()), loader.loadLinkPlays(anime(AnimeSource.CRUNCHYROLL, year = "2003"), 0).toList().blockingGet())
        // No title matches: nothing but completion
        assertEquals(0, loader.loadLinkPlays(anime(AnimeSource.CRUNCHYROLL, "One Piece"), 0).toList().blockingGet().size)
        // No episode of that name: an empty list
        val ninth = anime(AnimeSource.CRUNCHYROLL).apply { episodes = listOf(Episode("${TestServer.url}/cr/9", "9")) }
        assertEquals(listOf(emptyList<LinkPlay>()), loader.loadLinkPlays(ninth, 0).toList().blockingGet())
        // A single anime (a movie) keeps all its episodes, whatever their names
        TestServer.page("/", """<div class="result-item"><a href="${TestServer.url}/ac/movie"></a><div class="title">Naruto</div></div>""")
        TestServer.page("/ac/movie", """<span class="year">2002</span><ul class="episodios"><li><a href="${TestServer.url}/ac/naruto-7">Filme</a></li></ul>""")
        val movie = anime(AnimeSource.CRUNCHYROLL).apply { isMovie = true }
        // The episode is named "Filme" and would not match "7", yet the movie still yields its one
        // link.
        assertEquals(1, loader.loadLinkPlays(movie, 0).toList().blockingGet().single().size)
        // On its own source the episode's page is read directly
        assertEquals(1, loader.loadLinkPlays(anime(AnimeSource.ANICLUBE, "Other"), 0).toList().blockingGet().single().size)
    }

    @Test
    fun linksFromSourcesReachTheCallbackFromEachEnabledSource() {
        val context = RuntimeEnvironment.getApplication()
        // With the settings untouched, only the anime's own source answers, so one callback is
        // awaited.
        AnimeLoader.loadLinksFromSources(context, anime(AnimeSource.ANICLUBE), 0, callback)
        awaitCallbacks(1)
        assertEquals(listOf("${TestServer.url}/v/7.mp4"), received.single().map { it.link })

        // The cross-source rows of the settings screen
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opening the settings through the menu makes the real preference rows clickable, so the
        // switches are set as a user would set them.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_settings))
        shadowOf(Looper.getMainLooper()).idle()
        val settings = controller.get().supportFragmentManager.findFragmentById(R.id.content) as PreferenceFragmentCompat
        fun click(key: String) = settings.findPreference<Preference>(key)!!.performClick().also { shadowOf(Looper.getMainLooper()).idle() }
        // Opens the disabled-sources dialog and toggles each named row. A second call adds to the
        // earlier selection, except that a name given again is unticked.
        fun tickDisabled(sources: List<String>) {
            click("disabled_sources")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val row = settings.findPreference<MultiSelectListPreference>("disabled_sources")!!
            sources.forEach { dialog.listView.performItemClick(null, row.findIndexOfValue(it), 0) }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Clears the old results, asks again and waits for up to two callbacks; the returned count
        // is how many sources answered.
        fun linksFromSources(): Int {
            received.clear()
            AnimeLoader.loadLinksFromSources(context, anime(AnimeSource.ANICLUBE), 0, callback)
            awaitCallbacks(2)
            return received.size
        }
        // Every loader source except CRUNCHYROLL and ANICLUBE is disabled, so with both switches
        // on, exactly those two can answer.
        val disabled = AnimeLoader.getLoaderSources().map { it.name } - AnimeSource.CRUNCHYROLL.name - AnimeSource.ANICLUBE.name
        tickDisabled(disabled)
        // One switch on: only the anime's own source is asked
        click("checked")
        assertEquals(1, linksFromSources())
        // Both on: the other loader sources are asked too, less the disabled ones
        click("match_id")
        assertEquals(2, linksFromSources())
        // The anime's own source is left out too when it is disabled
        tickDisabled(listOf(AnimeSource.ANICLUBE.name))
        assertEquals(1, linksFromSources())
        // Taking the activity through its lifecycle also runs its stop and destroy steps: the
        // Drive push and the banner's release.
        controller.pause().stop().destroy()
    }

    @Test
    fun anIframeLinkIsResolvedOnceAndDisposingCancels() {
        val context = RuntimeEnvironment.getApplication()
        // The episode page now only embeds a mixdrop frame, whose page lists a relative file path.
        TestServer.page("/ac/naruto-7", "<iframe src=\"${TestServer.url}/mixdrop/e/1\"></iframe>")
        TestServer.page("/mixdrop/e/1", "sources: [{file: '/m/1.mp4', label: '720p'}]")
        AnimeLoader.loadLinksFromSources(context, anime(AnimeSource.ANICLUBE), 0, callback)
        awaitCallbacks(1)
        // The relative path comes back absolute, under TestServer's url.
        assertEquals("${TestServer.url}/m/1.mp4", received.single().single().link)

        // The same host url again: it is not fetched a second time, so nothing arrives
        AnimeLoader.loadLinksFromSources(context, anime(AnimeSource.ANICLUBE), 0, callback)
        awaitCallbacks(2)
        assertEquals(1, received.size)
        assertEquals(1, TestServer.requests.count { it.path == "/mixdrop/e/1" })

        // An unknown host: nothing is fetched or delivered
        TestServer.page("/ac/naruto-7", "<iframe src=\"${TestServer.url}/nohost/e/1\"></iframe>")
        AnimeLoader.loadLinksFromSources(context, anime(AnimeSource.ANICLUBE), 0, callback)
        awaitCallbacks(2)
        assertEquals(1, received.size)
        assertEquals(0, TestServer.requests.count { it.path == "/nohost/e/1" })

        // Disposed before the main thread runs: the callback is never called
        TestServer.page("/ac/naruto-7", "<source src=\"${TestServer.url}/v/7.mp4\">")
        AnimeLoader.loadLinksFromSources(context, anime(AnimeSource.ANICLUBE), 0, callback).dispose()
        awaitCallbacks(2)
        // Still one, because the disposed request's list was dropped.
        assertEquals(1, received.size)
    }

    @Test
    fun refreshLoadersCapturesCookiesOfWebViewSourcesForTenSeconds() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val container = activity.findViewById<ViewGroup>(R.id.cookie_container)!!
        // The container's only child is the WebView that refreshLoaders added during setup.
        val web = container.getChildAt(0) as WebView
        assertEquals(1, container.childCount)
        val url = AnimeSource.ANIMESONEHD.url
        assertEquals(url, shadowOf(web).lastLoadedUrl)

        CookieManager.getInstance().setCookie(url, "session=1")
        // Finishing the page is what copies the cookie and a user agent into CookieHelper.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertEquals("session=1", CookieHelper.getCookie(url))
        assertTrue(CookieHelper.getUserAgent(url).isNotEmpty())

        // idleFor runs ten seconds of posted work in virtual time, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(0, container.childCount)

        // A disabled source gets no WebView
        PreferenceStore.preferences.edit().putStringSet("disabled_sources", setOf(AnimeSource.ANIMESONEHD.name)).commit()
        // Called again by hand, on the same container that is now empty.
        AnimeLoader.refreshLoaders(container)
        assertEquals(0, container.childCount)
        controller.pause().stop().destroy()
    }
}
