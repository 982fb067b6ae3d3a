/*
 * Handles a tap on the download notification by opening the downloads of the chosen provider:
 * ADM's launch screen, or the system's download list.
 */
package xyz.gl.animesgratisbr.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.PreferenceStore
import xyz.gl.animesgratisbr.downloadmanager.wrapper.ADM
import xyz.gl.animesgratisbr.downloadmanager.wrapper.DownloadProvider

/** Opens the downloads screen of the chosen download provider. */
class OnClickNotificationDownloadingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val downloads = if (PreferenceStore.getDownloader() == DownloadProvider.ADM)
            context.packageManager.getLaunchIntentForPackage(ADM.PACKAGE_NAME)
        else
            Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        // getLaunchIntentForPackage gives null when ADM is not installed, and then nothing is
        // started. NEW_TASK is needed because a receiver's context is not an activity.
        downloads?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let { context.startActivity(it) }
    }
}
