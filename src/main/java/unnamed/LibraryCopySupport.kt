/*
 * Suppressing the visibility errors lets this package import kotlinx-coroutines' internal Symbol.
 * The file also loads the registered CoroutineExceptionHandler services and declares the marker
 * interfaces and the UByte iterator that other code in this package refers to.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")

package unnamed

import java.util.ServiceLoader
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.internal.Symbol

// Loads the CoroutineExceptionHandler services, as kotlinx-coroutines does for its own handlers.
object ExceptionHandlerLoader {
    /**
     * Looks up services with the interface's own class loader. The iterator creates each handler
     * only when it reaches it.
     */
    fun load(): Iterator<CoroutineExceptionHandler> = ServiceLoader.load(
        CoroutineExceptionHandler::class.java, CoroutineExceptionHandler::class.java.classLoader
    ).iterator()
}

// Types the library copies of this package use that no library of this version has.
interface Signal<T>
interface SourceSequence
interface ReadableSequence
interface Sender<E> {
    /**
     * Returns the kotlinx-coroutines internal Symbol this sender uses.
     */
    fun token(): Symbol
}

/** An iterator over UByte values (kotlin-stdlib dropped its own). */
abstract class UByteIterator : Iterator<UByte> {
    /**
     * Final, so subclasses supply values only through nextUByte.
     */
    final override fun next(): UByte = nextUByte()
    abstract fun nextUByte(): UByte
}
