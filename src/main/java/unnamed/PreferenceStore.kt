/*
 * Reads and writes the app's settings through one SharedPreferences that init must set before any
 * getter or setter runs, because every member goes through the lateinit field. Enum settings are
 * stored by their constant names and turned back into constants with valueOf. Every setter writes
 * with apply, so the new value can be read back at once while the disk write finishes later.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.downloadmanager.wrapper.DownloadProvider

/** The app's settings, in the default SharedPreferences that the settings screen writes too. */
object PreferenceStore {
    /**
     * Set once by init from the application context, so keeping it in this object holds no
     * activity alive.
     */
    lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }

    /**
     * With nothing stored, the name of the first of AnimeSources' default sources is parsed
     * instead, so the first run gets that source.
     */
    fun getAnimeSource(): AnimeSource =
        AnimeSource.valueOf(preferences.getString("anime_source", null) ?: AnimeSources.getDefaultSources()[0].name)
    fun setAnimeSource(source: AnimeSource) = preferences.edit().putString("anime_source", source.name).apply()

    /**
     * MODE_NIGHT_NO until a mode is stored, so the light theme is the default.
     */
    fun getUiMode(): Int = preferences.getInt("ui_mode_value", AppCompatDelegate.MODE_NIGHT_NO)
    fun setUiMode(mode: Int) = preferences.edit().putInt("ui_mode_value", mode).apply()

    fun getDownloader(): DownloadProvider =
        DownloadProvider.valueOf(preferences.getString("downloader", null) ?: DownloadProvider.DEFAULT.name)
    fun setDownloader(provider: DownloadProvider) = preferences.edit().putString("downloader", provider.name).apply()

    /**
     * The default is a non-null string, so the `!!` cannot fail; the same holds for getLastSyncId.
     */
    fun getEmailSyncGoogleDrive(): String = preferences.getString("email_sync_google_drive", "")!!
    fun setEmailSyncGoogleDrive(email: String) = preferences.edit().putString("email_sync_google_drive", email).apply()

    fun getLastSyncId(): String = preferences.getString("last_sync_id", "")!!
    fun setLastSyncId(id: String) = preferences.edit().putString("last_sync_id", id).apply()

    /** Both must be set for links to be looked up on the other sources too. */
    fun getChecked(): Boolean = preferences.getBoolean("checked", false)
    fun getMatchId(): Boolean = preferences.getBoolean("match_id", false)
}
