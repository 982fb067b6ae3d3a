/*
 * Stores and reads the download folder in the default shared preferences under one key.
 */
package unnamed

import android.content.Context
import android.os.Environment
import androidx.preference.PreferenceManager
import java.io.File

/** The folder downloads are saved to, kept in the app's settings. */
object DownloadPathHelper {
    private const val KEY_DOWNLOAD_PATH = "download_path"

    /**
     * If no path was ever set, it returns an "AniTV" folder inside the public Downloads directory.
     */
    fun getDownloadPath(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DOWNLOAD_PATH, null)
            ?: File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AniTV").path

    fun setDownloadPath(context: Context, path: String) {
        // apply() saves in the background, and a later get in the same process already sees the
        // new path.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DOWNLOAD_PATH, path).apply()
    }
}
