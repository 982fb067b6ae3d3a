/*
 * Asks the user to pick a download provider in a single-choice dialog. Its rows are the
 * DownloadProvider constants in declaration order, with the stored one preselected.
 */
package xyz.gl.animesgratisbr.downloadmanager

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import unnamed.PreferenceStore
import xyz.gl.animesgratisbr.R
import xyz.gl.animesgratisbr.downloadmanager.wrapper.DownloadProvider

object DownloadManager {
    /** Lets the user pick who downloads, stores the pick and then calls back. */
    fun checkDownloadManager(context: Context, callback: () -> Unit) {
        val providers = DownloadProvider.values()
        MaterialDialog(context).show {
            title(R.string.title_change_download_provider)
            // The rows follow values(), so indexOf gives the stored constant's row: for example, 1
            // for ADM.
            listItemsSingleChoice(
                items = providers.map { it.toString() },
                initialSelection = providers.indexOf(PreferenceStore.getDownloader())
            ) { _, index, _ ->
                PreferenceStore.setDownloader(providers[index])
                // Runs only after the pick is stored, so the callback already reads the new
                // provider.
                callback()
            }
            positiveButton(R.string.ok)
            negativeButton(R.string.cancel)
        }
    }
}
