@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "EQUALITY_NOT_APPLICABLE", "EQUALS_MISSING")

package unnamed

import java.util.concurrent.locks.LockSupport
import kotlinx.coroutines.ASSERTIONS_ENABLED
import kotlinx.coroutines.DefaultExecutor
import kotlinx.coroutines.EventLoop
import kotlinx.coroutines.EventLoopImplBase
import kotlinx.coroutines.timeSource

abstract class ThreadEventLoop : EventLoop() {
    /**
     * The current thread that is servicing this event loop.
     */
    abstract fun getThread(): Thread

    /**
     * Hands the delayed task to DefaultExecutor. The assertion rejects DefaultExecutor scheduling
     * onto itself.
     */
    fun reschedule(timeNanos: Long, task: EventLoopImplBase.DelayedTask) {
        if (ASSERTIONS_ENABLED && this === DefaultExecutor) throw AssertionError()
        DefaultExecutor.schedule(timeNanos, task)
    }

    /**
     * Skipped on the loop's own thread, which cannot be parked while running this code. An
     * installed time source unparks the thread itself.
     */
    fun unpark() {
        val thread = getThread()
        if (Thread.currentThread() !== thread) {
            timeSource?.unpark(thread) ?: LockSupport.unpark(thread)
        }
    }
}
