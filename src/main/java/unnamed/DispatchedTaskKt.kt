/*
 * Resumes continuations in cancellable mode by dispatching them, queuing them on the thread's
 * unconfined event loop, or running them in place. resumeCancellable accepts any Continuation but
 * takes these paths only for a DispatchedContinuation, and plain continuations are resumed
 * directly. tryResumeDirect resumes a Unit continuation only when the unconfined queue has work.
 * Both wrap in-place runs in incrementUseCount and decrementUseCount on the thread-local event
 * loop, and they drain queued unconfined events before returning.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_RECEIVER_TYPE", "EQUALS_MISSING")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.Job
import kotlinx.coroutines.MODE_CANCELLABLE
import kotlinx.coroutines.ThreadLocalEventLoop
import kotlinx.coroutines.toState
import kotlinx.coroutines.updateUndispatchedCompletion

val UNDEFINED_TOKEN = Symbol("UNDEFINED")

@JvmField
val REUSABLE_CLAIMED = Symbol("REUSABLE_CLAIMED")

@Suppress("UNCHECKED_CAST")
fun <T> Continuation<T>.resumeCancellable(result: Result<T>, onCancellation: ((Throwable) -> Unit)? = null) {
    if (this is DispatchedContinuation<*>) {
        val dispatched = this as DispatchedContinuation<T>
        // The state kept for a later dispatch carries onCancellation along with the value.
        val resumeState = result.toState(onCancellation)
        // State and mode must be written before dispatch, because the dispatched task reads them
        // when it runs.
        if (dispatched.dispatcher.isDispatchNeeded(dispatched.context)) {
            dispatched._state = resumeState
            dispatched.resumeMode = MODE_CANCELLABLE
            dispatched.dispatcher.dispatch(dispatched.context, dispatched)
        } else {
            val eventLoop = ThreadLocalEventLoop.eventLoop
            if (eventLoop.isUnconfinedLoopActive) {
                // Queue on the running unconfined loop
                dispatched._state = resumeState
                dispatched.resumeMode = MODE_CANCELLABLE
                eventLoop.dispatchUnconfined(dispatched)
            } else {
                // Run in place, draining the unconfined queue afterwards
                eventLoop.incrementUseCount(true)
                try {
                    val job = dispatched.context[Job.Key]
                    // With the Job already cancelled, the result is dropped: cancelCompletedResult
                    // lets any cancellation handler see it, and the continuation resumes with the
                    // cancellation exception.
                    val cancelled = if (job != null && !job.isActive) {
                        val exception = job.getCancellationException()
                        dispatched.cancelCompletedResult(resumeState, exception)
                        dispatched.resumeWith(Result.failure(exception))
                        true
                    } else {
                        false
                    }
                    if (!cancelled) {
                        val delegate = dispatched.continuation
                        val countOrElement = dispatched.countOrElement
                        val context = delegate.context
                        // Thread context elements are installed for the resume and restored in
                        // finally, unless an undispatched completion reports that it restores them
                        // itself.
                        val oldValue = updateThreadContext(context, countOrElement)
                        val undispatched = if (oldValue !== NO_THREAD_ELEMENTS) {
                            delegate.updateUndispatchedCompletion(context, oldValue)
                        } else {
                            null
                        }
                        try {
                            dispatched.continuation.resumeWith(result)
                        } finally {
                            if (undispatched == null || undispatched.clearThreadContext()) {
                                restoreThreadContext(context, oldValue)
                            }
                        }
                    }
                    // The resume may queue more unconfined work, and this drains all of it on this
                    // thread before the use count is released.
                    while (eventLoop.processUnconfinedEvent()) {}
                } catch (e: Throwable) {
                    try {
                        // If the fatal-exception handler throws too, the use count is released
                        // before rethrowing, so increments and decrements stay balanced.
                        dispatched.handleFatalException(e, null)
                    } catch (e1: Throwable) {
                        eventLoop.decrementUseCount(true)
                        throw e1
                    }
                }
                eventLoop.decrementUseCount(true)
            }
        }
    } else {
        resumeWith(result)
    }
}

fun DispatchedContinuation<Unit>.tryResumeDirect(): Boolean {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    return when {
        // With nothing queued it returns false and runs nothing.
        eventLoop.isUnconfinedQueueEmpty -> {
            false
        }
        // Inside an active unconfined loop the continuation is queued with state Unit, and true is
        // returned.
        eventLoop.isUnconfinedLoopActive -> {
            _state = Unit
            resumeMode = MODE_CANCELLABLE
            eventLoop.dispatchUnconfined(this)
            true
        }
        else -> {
            // Otherwise it runs now and drains the queue, yet still returns false.
            eventLoop.incrementUseCount(true)
            try {
                run()
                while (eventLoop.processUnconfinedEvent()) {}
            } catch (e: Throwable) {
                try {
                    handleFatalException(e, null)
                } catch (e1: Throwable) {
                    eventLoop.decrementUseCount(true)
                    throw e1
                }
            }
            eventLoop.decrementUseCount(true)
            false
        }
    }
}
