/*
 * Chains a Drive folder task into a listing of its children: when the task completes, its folder
 * is passed to listChildren. Reading task.result throws if the task failed.
 */
package unnamed

import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

class ListChildrenContinuation(
    private val driveResourceClient: DriveResourceClient
) : Continuation<DriveFolder, Task<MetadataBuffer>> {
    override fun then(task: Task<DriveFolder>): Task<MetadataBuffer> {
        return driveResourceClient.listChildren(task.result!!)
    }
}
