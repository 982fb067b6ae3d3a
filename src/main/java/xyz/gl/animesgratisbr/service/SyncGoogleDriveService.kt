/*
 * Runs a started service that syncs app data with the Google Drive app folder. Callers use
 * startSyncFromDrive or startSyncToDrive, which start it only when a sync email is stored and the
 * "sync_drive" preference is on. onStartCommand goes foreground and attempts a silent Google
 * sign-in; on success the intent action picks either a pull chain (app folder, list children, pull
 * files) or a push chain that first runs that pull, then a cleaner, then four file pushes sharing
 * one sync id. The pulling and pushing flags keep a chain from being started again while it is
 * running, and sign-in failure and the end of either chain call stopSelf.
 */
package xyz.gl.animesgratisbr.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.tasks.Task
import unnamed.AppLogger
import unnamed.DriveSyncCleaner
import unnamed.ListChildrenContinuation
import unnamed.PreferenceStore
import unnamed.PullFileContinuation
import unnamed.PushFileContinuation
import unnamed.SyncIdStore
import xyz.gl.animesgratisbr.R

class SyncGoogleDriveService : Service() {

    private var signInAccount: GoogleSignInAccount? = null
    /**
     * lateinit, so syncFromDrive and syncToDrive may only run after onSignInSuccess has assigned
     * it.
     */
    private lateinit var driveResourceClient: DriveResourceClient
    /**
     * Set true when a chain starts and cleared by the matching success or failure callback.
     */
    private var pulling = false
    private var pushing = false

    private fun onSignInSuccess(action: String?, account: GoogleSignInAccount) {
        signInAccount = account
        driveResourceClient = Drive.getDriveResourceClient(applicationContext, signInAccount!!)
        // Any other action, null included, starts neither chain.
        if(action == ACTION_SYNC_FROM_GOOGLE_DRIVE){
            if (!pulling) {
                // addOnCompleteListener fires on success and on failure, so a plain pull always
                // ends the service once the chain completes.
                syncFromDrive().addOnCompleteListener { stopSelf() }
            }
        }
        else if(action == ACTION_SYNC_TO_GOOGLE_DRIVE){
            if(!pushing) {
                // A push stops the service itself through onPushSuccess or onPushFailure.
                syncToDrive()
            }
        }
    }

    fun onSignInFailure(e: Exception){
        AppLogger.logError(e)
        stopSelf()
    }

    private fun onPullSuccess(@Suppress("UNUSED_PARAMETER") void: Void?){
        pulling = false
        AppLogger.logDebug("SyncGoogleDriveService","finish pull content")
    }

    private fun onPullFailure(e: Exception){
        pulling = false
        AppLogger.logError(e)
    }

    /**
     * Stores the same timestamp string that was given to every PushFileContinuation, and only once
     * the final push step has succeeded.
     */
    private fun onPushSuccess(lastSyncId: String){
        PreferenceStore.setLastSyncId(lastSyncId)
        pushing = false
        AppLogger.logDebug("SyncGoogleDriveService", "syncToGoogleDrive success")
        stopSelf()
    }

    private fun onPushFailure(e: Exception){
        pushing = false
        AppLogger.logError(e)
        stopSelf()
    }

    /**
     * silentSignIn uses these options, so this is where the Drive app-folder scope is requested
     * alongside email, id and profile.
     */
    private fun getSignInClient(): GoogleSignInClient {
        return GoogleSignIn.getClient(this,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .requestEmail()
                .requestId()
                .requestProfile()
                .build()
        )
    }

    /**
     * The channel is created first because on API 26+ a notification needs an existing channel.
     */
    private fun buildNotification(): Notification {
        createNotificationChannel()
        return NotificationCompat.Builder(this, getString(R.string.noti_channel_id_sync)).apply{
            setSmallIcon(R.drawable.ic_sync_black_24dp)
            setContentTitle(getString(R.string.app_name))
            setContentText(getString(R.string.content_title_sync_google_drive))
        }.build()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing sync notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.noti_channel_id_sync),
                getString(R.string.noti_channel_name_sync),
                NotificationManager.IMPORTANCE_LOW
            )
            // Register the channel with the system
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        const val ACTION_SYNC_FROM_GOOGLE_DRIVE = "com.example.animetv.action.SYNC_FROM_GOOGLE_DRIVE"
        /**
         * Private, so only startSyncToDrive can request a push from outside the class, while the
         * pull action stays public.
         */
        private const val ACTION_SYNC_TO_GOOGLE_DRIVE = "com.example.animetv.action.SYNC_TO_GOOGLE_DRIVE"
        private const val FILE_NAME_FAVOURITE = "favourite"
        private const val FILE_NAME_HISTORY = "history"
        private const val FILE_NAME_SUBSCRIBE = "subscribe"
        private const val FILE_NAME_EPISODE_PLAYED = "episode_played"

        /**
         * The sync email and the "sync_drive" preference, which defaults to false, must both be
         * set; if startService throws, for example when a background app starts a service on API
         * 26+, the error is logged instead of propagated.
         */
        fun startSyncFromDrive(context: Context) {
            if(PreferenceStore.getEmailSyncGoogleDrive().isNotEmpty() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sync_drive", false)) {
                try {
                    val intent = Intent(context, SyncGoogleDriveService::class.java)
                    intent.action = ACTION_SYNC_FROM_GOOGLE_DRIVE
                    context.startService(intent)
                }
                catch(e: Exception){
                    AppLogger.logError(e)
                }
            }
        }

        fun startSyncToDrive(context: Context) {
            if(PreferenceStore.getEmailSyncGoogleDrive().isNotEmpty() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sync_drive", false)) {
                try {
                    val intent = Intent(context, SyncGoogleDriveService::class.java)
                    intent.action = ACTION_SYNC_TO_GOOGLE_DRIVE
                    context.startService(intent)
                }
                catch(e: Exception){
                    AppLogger.logError(e)
                }
            }
        }
    }

    /**
     * Listeners run on the main thread after this method returns, so startForeground happens
     * before either sign-in callback; a null intent does nothing, and START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent != null) {
            val action = intent.action
            getSignInClient().silentSignIn().addOnSuccessListener { onSignInSuccess(action, it) }.addOnFailureListener { onSignInFailure(it) }
            startForeground(8746, buildNotification())
        }
        return START_NOT_STICKY
    }

    private fun syncToDrive(){
        pushing = true
        // Drive ids are read once, before the chain starts.
        val syncIds = SyncIdStore.get(this)
        val favouriteId = syncIds.favouriteId
        val historyId = syncIds.historyId
        val subscribeId = syncIds.subscribeId
        val episodePlayedId = syncIds.episodePlayedId
        // One millisecond timestamp, such as "1700000000000", tags all four pushes and is the
        // value saved by onPushSuccess.
        val lastSyncId = System.currentTimeMillis().toString()
        // Each continuation runs only after the previous task completes, so the remote files are
        // pulled before DriveSyncCleaner and the pushes; this pull also fires onPullSuccess or
        // onPullFailure.
        syncFromDrive()
            .continueWithTask(DriveSyncCleaner(driveResourceClient))
            .continueWithTask(PushFileContinuation(driveResourceClient, FILE_NAME_FAVOURITE, favouriteId, lastSyncId))
            .continueWithTask(PushFileContinuation(driveResourceClient, FILE_NAME_HISTORY, historyId, lastSyncId))
            .continueWithTask(PushFileContinuation(driveResourceClient, FILE_NAME_SUBSCRIBE, subscribeId, lastSyncId))
            .continueWithTask(PushFileContinuation(driveResourceClient, FILE_NAME_EPISODE_PLAYED, episodePlayedId, lastSyncId))
            .addOnSuccessListener {
                onPushSuccess(lastSyncId)
            }.addOnFailureListener {
                onPushFailure(it)
            }
    }

    /**
     * addOnSuccessListener and addOnFailureListener return the same task, so callers can chain
     * further steps or a completion listener onto the result.
     */
    private fun syncFromDrive(): Task<Void> {
        AppLogger.logDebug("SyncGoogleDriveService", "syncFromGoogleDrive")
        pulling = true
        return driveResourceClient.appFolder
            .continueWithTask(ListChildrenContinuation(driveResourceClient))
            .continueWithTask(PullFileContinuation(this, driveResourceClient))
            .addOnSuccessListener { onPullSuccess(it) }
            .addOnFailureListener { onPullFailure(it) }
    }

    /**
     * Only logs; the flags are not reset here.
     */
    override fun onDestroy() {
        AppLogger.logDebug("SyncGoogleDriveService", "onDestroy")
        super.onDestroy()
    }

}
