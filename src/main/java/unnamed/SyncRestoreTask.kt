/*
 * Runs after a task that yields downloaded text and restores that text into the local AnimeDb.
 * then picks one of four restore helpers by fileName and starts it through Tasks.call. Each helper
 * gets the database for the stored context, passes it the content and returns null to complete the
 * Void task.
 */
package unnamed

import android.content.Context
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SyncRestoreTask(
    val context: Context,
    val fileName: String,
) : Continuation<String, Task<Void?>> {

    /**
     * fileName picks the restore: favourite, subscribe or history. Any other name restores played
     * episodes. Each restore runs in a new Tasks.call task.
     */
    override fun then(task: Task<String>): Task<Void?> {
        // task.result throws if the previous task failed, so a failed download also fails this
        // continuation.
        val content = task.result
        AppLogger.log("SyncGoogleDriveService", fileName)
        if (fileName == "favourite") {
            return Tasks.call { restoreFavourite(this, content) }
        } else if (fileName == "subscribe") {
            return Tasks.call { restoreSubscribe(this, content) }
        } else if (fileName == "history") {
            return Tasks.call { restoreHistory(this, content) }
        }
        return Tasks.call { restoreEpisodePlayed(this, content) }
    }

    companion object {
        private fun restoreFavourite(owner: SyncRestoreTask, content: String?): Void? {
            val db = AnimeDb.getInstance(owner.context)
            // content!! fails the returned task with a NullPointerException when the download
            // produced null; the other three helpers do the same.
            db.restoreFavourite(content!!)
            return null
        }

        private fun restoreSubscribe(owner: SyncRestoreTask, content: String?): Void? {
            val db = AnimeDb.getInstance(owner.context)
            db.restoreSubscribe(content!!)
            return null
        }

        private fun restoreHistory(owner: SyncRestoreTask, content: String?): Void? {
            val db = AnimeDb.getInstance(owner.context)
            db.restoreHistory(content!!)
            return null
        }

        private fun restoreEpisodePlayed(owner: SyncRestoreTask, content: String?): Void? {
            val db = AnimeDb.getInstance(owner.context)
            db.restoreEpisodePlayed(content!!)
            return null
        }
    }
}
