/*
 * Turns a finished system download into a user notification. On the broadcast it looks up the
 * download by the id carried in the intent and reads its title and description from the
 * DownloadManager cursor. It then makes sure the download channel exists on Android O and later,
 * and posts a notification that opens MainActivity when tapped. The download id serves as both the
 * PendingIntent request code and the notification id, so each finished download gets its own
 * notification instead of replacing the last one.
 */
package xyz.gl.animesgratisbr.receiver

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import xyz.gl.animesgratisbr.R
import xyz.gl.animesgratisbr.view.home.MainActivity

class DownloadCompletedReceiver: BroadcastReceiver() {

    /**
     * A channel must exist before posting on API 26+; calling this on every broadcast with the
     * same id updates the existing channel rather than adding another.
     */
    private fun createDownloadChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                context.getString(R.string.id_channel_download),
                context.getString(R.string.title_channel_download),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) {
            return
        }
        // A missing extra gives 0, which is still passed to the id filter below.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().apply {
            setFilterById(downloadId)
        }
        val cursor = downloadManager.query(query)
        // An empty cursor, for example an unknown or removed download id, skips the notification
        // and goes straight to closing the cursor.
        if (cursor.count>0) {
            cursor.moveToFirst()
            val titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
            val title = cursor.getString(titleIndex)
            val descriptionIndex = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)
            val description = cursor.getString(descriptionIndex)

            createDownloadChannel(context)

            val notificationBuilder = NotificationCompat.Builder(context, context.getString(R.string.id_channel_download))
                .setAutoCancel(true)
                .setColorized(true)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_done_white_24dp)
                .setStyle(NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.download_done))
                    .bigText(title + " - " + description))

            val notificationIntent = Intent(context, MainActivity::class.java)
            // The Long id is narrowed to Int by keeping its low 32 bits; id 42 gives request code
            // 42 and notification id 42, so FLAG_UPDATE_CURRENT only reuses the PendingIntent of
            // that same download.
            val requestCode: Int = downloadId.toInt()
            val pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder.setContentIntent(pendingIntent)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(requestCode, notificationBuilder.build())
        }
        // Closed after both branches so each broadcast releases its cursor.
        cursor.close()
    }
}
