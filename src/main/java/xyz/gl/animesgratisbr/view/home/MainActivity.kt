/*
 * Runs the main screen. At creation it applies the stored night mode and shows the stored source's
 * fragment unless a restored one already matches. It then attaches the banner and gives
 * AnimeLoader the cookie container. Each start pulls from Drive and each stop pushes, both through
 * SyncGoogleDriveService. The options menu puts the settings over the content on the back stack.
 */
package xyz.gl.animesgratisbr.view.home

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import unnamed.AnimeLoader
import unnamed.AnimeSources
import unnamed.PreferenceStore
import xyz.gl.animesgratisbr.R
import xyz.gl.animesgratisbr.ads.BannerWrapper
import xyz.gl.animesgratisbr.ads.unitywrapper.UnityBannerWrapper
import xyz.gl.animesgratisbr.service.SyncGoogleDriveService

/** The start: the stored source's screen, the settings in the action bar, the banner below. */
class MainActivity : AppCompatActivity(), BannerWrapper.Listener {

    private lateinit var banner: BannerWrapper

    // The source whose screen is shown; a recreated activity whose source changed shows the new one
    private var shownSource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the activity is created in the stored mode rather than
        // switching afterwards.
        AppCompatDelegate.setDefaultNightMode(PreferenceStore.getUiMode())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        shownSource = savedInstanceState?.getString(SHOWN_SOURCE)
        // For example, if the activity is restored with "ANICLUBE" while the settings now hold
        // another source, the settings entry is popped and the new source's fragment replaces the
        // content. If the restored name is the same, the restored fragment stays.
        if (shownSource != PreferenceStore.getAnimeSource().name) {
            supportFragmentManager.popBackStackImmediate()
            supportFragmentManager.beginTransaction().replace(R.id.content, AnimeSources.createSourceFragment()).commit()
            shownSource = PreferenceStore.getAnimeSource().name
        }
        banner = UnityBannerWrapper(this, this, "banner")
        banner.attachTo(findViewById<RelativeLayout>(R.id.banner_container)!!)
        // In the test, this adds a WebView for the source whose cookies are captured and removes
        // it after ten seconds.
        AnimeLoader.refreshLoaders(findViewById<ViewGroup>(R.id.cookie_container)!!)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SHOWN_SOURCE, shownSource)
    }

    override fun onStart() {
        super.onStart()
        SyncGoogleDriveService.startSyncFromDrive(this)
    }

    override fun onStop() {
        SyncGoogleDriveService.startSyncToDrive(this)
        super.onStop()
    }

    override fun onDestroy() {
        banner.onDestroy()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_settings) return super.onOptionsItemSelected(item)
        // The back-stack entry lets Back return to the source screen, and it is also what
        // popBackStackImmediate in onCreate removes.
        supportFragmentManager.beginTransaction().replace(R.id.content, SettingsFragment()).addToBackStack(null).commit()
        return true
    }

    override fun onBannerLoaded() {}

    override fun onBannerFailedToLoad() {}

    override fun onBannerClick() {}

    companion object {
        private const val SHOWN_SOURCE = "shown_source"
    }
}
