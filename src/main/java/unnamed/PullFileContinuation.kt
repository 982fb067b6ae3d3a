/*
 * Runs after a Drive folder listing. For each listed file that this device's last push did not
 * write, it opens the file read-only, reads its whole text and chains a SyncRestoreTask with the
 * file's title. It then waits for all of those chains together. The metadata buffer is released
 * once every chain has finished, whether they succeeded or failed.
 */
package unnamed

import android.content.Context
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.drive.metadata.CustomPropertyKey
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Reads every listed file that this device's own last push did not write (its "sync_id" property
 * differs from the stored last sync id) and hands its contents to SyncRestoreTask under the file's title.
 */
class PullFileContinuation(
    private val context: Context,
    private val driveResourceClient: DriveResourceClient
) : Continuation<MetadataBuffer, Task<Void>> {
    override fun then(task: Task<MetadataBuffer>): Task<Void> {
        // Reading the result rethrows the listing's failure, so a failed listing fails the
        // returned task before any file is opened.
        val metadataBuffer = task.result!!
        val lastSyncId = PreferenceStore.getLastSyncId()
        val restores = metadataBuffer.filter {
            // A file without the property gives null, which never equals the stored id, so such a
            // file is always read.
            it.customProperties[CustomPropertyKey("sync_id", CustomPropertyKey.PRIVATE)] != lastSyncId
        }.map { metadata ->
            driveResourceClient.openFile(metadata.driveId.asDriveFile(), DriveFile.MODE_READ_ONLY)
                .continueWith { it.result.inputStream.bufferedReader().use { reader -> reader.readText() } }
                .continueWithTask(SyncRestoreTask(context, metadata.title))
        }
        return Tasks.whenAll(restores).addOnCompleteListener { metadataBuffer.release() }
    }
}
