/*
 * Passes an uncaught coroutine exception to each CoroutineExceptionHandler loaded once by
 * ExceptionHandlerLoader, then to the current thread's uncaught exception handler.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.handlerException

public object CoroutineExceptionHandling {
    val handlers: List<CoroutineExceptionHandler> =
        ExceptionHandlerLoader.load()
            .asSequence()
            .toList()

    public fun handleUncaught(context: CoroutineContext, exception: Throwable) {
        handlers.forEach {
            try {
                it.handleException(context, exception)
            } catch (handlerException: Throwable) {
                val thread = Thread.currentThread()
                thread.uncaughtExceptionHandler.uncaughtException(thread, handlerException(exception, handlerException))
            }
        }

        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
    }
}
