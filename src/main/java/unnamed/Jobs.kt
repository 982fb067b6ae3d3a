package unnamed

/**
 * Passing no parent creates a job with no parent attached.
 */
public fun createJob(parent: CoroutineJob? = null) : CompletableCoroutineJob = CoroutineJobImpl(parent)
