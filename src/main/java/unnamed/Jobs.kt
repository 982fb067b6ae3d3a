@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.CompletableJob as CompletableCoroutineJob
import kotlinx.coroutines.Job as CoroutineJob
import kotlinx.coroutines.JobImpl as CoroutineJobImpl

/**
 * Passing no parent creates a job with no parent attached.
 */
public fun createJob(parent: CoroutineJob? = null) : CompletableCoroutineJob = CoroutineJobImpl(parent)
