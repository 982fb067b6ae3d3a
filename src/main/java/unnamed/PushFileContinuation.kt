/*
 * Runs after an earlier Drive step and creates one text file in the app folder. It asks for the
 * app folder and for new contents at the same time and waits for both. It then writes the text
 * into the contents and creates the file with its title, MIME type and private sync_id property.
 * The returned task ends with null.
 */
package unnamed

import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.MetadataChangeSet
import com.google.android.gms.drive.metadata.CustomPropertyKey
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * After the previous step succeeded, writes one file named [fileName] with [content] into the app
 * folder, the push's [lastSyncId] kept as its "sync_id" property.
 */
class PushFileContinuation(
    private val driveResourceClient: DriveResourceClient,
    private val fileName: String,
    private val content: String,
    private val lastSyncId: String
) : Continuation<Void?, Task<Void?>> {
    override fun then(task: Task<Void?>): Task<Void?> {
        // Read only so that a failure of the previous step is rethrown here and no file is
        // written.
        task.result
        val appFolderTask = driveResourceClient.appFolder
        val contentsTask = driveResourceClient.createContents()
        return Tasks.whenAll(appFolderTask, contentsTask).continueWithTask {
            val contents = contentsTask.result
            contents.outputStream.bufferedWriter().use { it.write(content) }
            val changeSet = MetadataChangeSet.Builder()
                .setTitle(fileName)
                .setMimeType("text/plain")
                .setCustomProperty(CustomPropertyKey("sync_id", CustomPropertyKey.PRIVATE), lastSyncId)
                .build()
            driveResourceClient.createFile(appFolderTask.result, changeSet, contents)
        }.continueWith<Void?> { it.result; null }
    }
}
