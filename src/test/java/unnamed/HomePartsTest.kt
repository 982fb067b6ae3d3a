/*
 * Drives MainActivity under Robolectric to check what the home screen shows for each anime source,
 * the banner slot, and the notification posted when a download finishes. Before each test,
 * TestServer is cleared and RxJava's io scheduler is replaced by a trampoline, so page loads run
 * to the end on the test thread. Every activity comes from start, which keeps its controller so
 * that tearDown can pause, stop and destroy it after the test.
 */
package unnamed

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.core.app.NotificationCompat
import com.unity3d.services.banners.BannerView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.gl.animesgratisbr.R
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.view.home.MainActivity

@RunWith(RobolectricTestRunner::class)
class HomePartsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.reset()
        // Work scheduled on Schedulers.io() now runs in place on the calling thread, so fragment
        // data is ready as soon as setup and the looper idle return.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    // Activities left alive would be recreated by night mode changes in later tests
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        // Puts back the default RxJava schedulers so the trampoline does not leak into other test
        // classes.
        RxJavaPlugins.reset()
        started.forEach { it.pause().stop().destroy() }
    }

    private fun start(source: AnimeSource): MainActivity {
        // The source has to be stored before the activity is built, because the fragment placed in
        // R.id.content differs by source.
        PreferenceStore.setAnimeSource(source)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
        // Runs anything the activity posted to the main looper during setup, such as the
        // fragment's list filling.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun categorySourcesListTheirCategories() {
        TestServer.page("/anime.php", """<div class="anime-manga-search"><div class="normal_header">Genres</div></div>
            <div class="genre-link"><a class="genre-name-link" href="/anime/genre/1">Action (10)</a></div>""")
        TestServer.page("/", """<ul><li class="cat-item"><a href="/c/drama">Drama</a></li></ul>""")
        // Each source is paired with the list it should show. MYANIMELIST reads the genres page,
        // so its header and link text come back without the "(10)" count. NOWANIMES reads the root
        // page's category items.
        for ((source, titles) in listOf(AnimeSource.MYANIMELIST to listOf("Genres", "Action"), AnimeSource.NOWANIMES to listOf("Drama"))) {
            val fragment = start(source).supportFragmentManager.findFragmentById(R.id.content)!!
            assertEquals(if (source == AnimeSource.MYANIMELIST) MyAnimeListFragment::class else NowAnimesFragment::class, fragment::class)
            val list = fragment.requireView() as ListView
            // Compares every adapter item, in order, against the expected titles.
            assertEquals(titles, List(list.adapter.count) { list.adapter.getItem(it) })
        }
    }

    @Test
    fun otherSourceShowsItsSite() {
        val fragments = start(AnimeSource.ANIMESKING).supportFragmentManager
        val fragment = fragments.findFragmentById(R.id.content)!!
        assertTrue(fragment is DefaultSourceFragment)
        // Sources without a list fragment show their own site in a WebView, loaded from the
        // source's url.
        assertEquals(AnimeSource.ANIMESKING.url, shadowOf(fragment.requireView() as WebView).lastLoadedUrl)
        val page = BaseUrlFragment.newInstance("${TestServer.url}/page")
        // commitNow runs the transaction at once, so the new fragment's view exists for the next
        // line.
        fragments.beginTransaction().replace(R.id.content, page).commitNow()
        assertEquals("${TestServer.url}/page", shadowOf(page.requireView() as WebView).lastLoadedUrl)
    }

    @Test
    fun bannerSitsInItsContainerAndShows() {
        val container = start(AnimeSource.ANIMESKING).findViewById<RelativeLayout>(R.id.banner_container)!!
        val banner = container.getChildAt(0) as BannerView
        // The container must hold the BannerView alone, as its first and only child.
        assertEquals(1, container.childCount)
        assertTrue(banner.isShown)
    }

    @Test
    fun finishedDownloadPostsItsNotification() {
        val downloads = app.getSystemService(DownloadManager::class.java)!!
        val id = downloads.enqueue(DownloadManager.Request(Uri.parse("${TestServer.url}/e1.mp4")).setTitle("Episode 1").setDescription("Anime A"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The broadcast carries an id one past the enqueued one. A completion for a download that
        // was never enqueued must post nothing.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.size())
        // The id now matches the enqueued request, so exactly one notification should follow.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        val notification = notifications.allNotifications.single()
        // The big text joins the request's title and description with " - ". The content intent
        // must reopen MainActivity.
        assertEquals("Episode 1 - Anime A", notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
