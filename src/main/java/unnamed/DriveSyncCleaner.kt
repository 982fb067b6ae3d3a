/*
 * Deletes every entry found under the Drive app folder, as a Task continuation that ignores the
 * previous task's result. then() fetches the app folder and passes it through
 * ListChildrenContinuation to get a metadata buffer. deleteOldFiles then starts one delete per
 * entry and waits for all of them.
 */
package unnamed

import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DriveSyncCleaner(private val driveResourceClient: DriveResourceClient) : Continuation<Void?, Task<Void?>> {
    private fun deleteOldFiles(task: Task<MetadataBuffer>): Task<Void?> {
        val metadataBuffer = task.result
        val deleteTasks: MutableList<Task<Void>> = ArrayList()
        for (metadata in metadataBuffer!!) {
            deleteTasks.add(driveResourceClient.delete(metadata.driveId.asDriveFile()))
        }
        // continueWithTask runs whether or not the deletes succeeded, so the returned task
        // completes with null even when some delete fails. The buffer is released in both
        // listeners.
        return Tasks.whenAll(deleteTasks).continueWithTask<Void?> { Tasks.call<Void?> { null } }
                .addOnSuccessListener {
                    metadataBuffer.release()
                    AppLogger.wtf("SyncGoogleDriveService", "finish delete old data")
                }
                .addOnFailureListener { metadataBuffer.release() }
    }

    override fun then(previousTask: Task<Void?>): Task<Void?> {
        return driveResourceClient.appFolder
        .continueWithTask(ListChildrenContinuation(driveResourceClient))
        .continueWithTask<Void?> { task -> deleteOldFiles(task) }
    }
}
