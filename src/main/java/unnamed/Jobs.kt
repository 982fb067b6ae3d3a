/*
 * Creates a CompletableJob through the internal JobImpl, optionally as a child of parent.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobImpl

public fun createJob(parent: Job? = null) : CompletableJob = JobImpl(parent)
