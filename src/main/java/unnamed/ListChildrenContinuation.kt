package unnamed

class ListChildrenContinuation(
    private val driveResourceClient: DriveResourceClient
) : Continuation<DriveFolder, Task<DriveChildren>> {
    override fun then(task: Task<DriveFolder>): Task<DriveChildren> {
        // The !! throws if the previous task's folder result is null.
        return driveResourceClient.listChildren(task.result!!)
    }
}
