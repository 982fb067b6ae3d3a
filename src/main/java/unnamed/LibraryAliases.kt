@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_TYPEALIAS_EXPANDED_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")

package unnamed

import java.util.ServiceLoader
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KMutableProperty2
import kotlin.reflect.KProperty0
import kotlin.reflect.KProperty1
import kotlin.reflect.KProperty2
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.internal.DispatchedContinuation

// Names the library copies of this package give kotlin-stdlib / kotlinx-coroutines classes. A name that
// only one file uses is an import alias in that file, unless it needs type arguments filled in.
typealias MarkerSymbol = kotlinx.coroutines.internal.Symbol
typealias LambdaFunction<R> = Function<R>
typealias Property0 = KProperty0<*>
typealias Property1<T, V> = KProperty1<T, V>
typealias Property2 = KProperty2<*, *, *>
typealias MutableProperty0 = KMutableProperty0<*>
typealias MutableProperty2 = KMutableProperty2<*, *, *>
typealias ReflectedClass = KClass<*>
typealias ReflectedFunction = KFunction<*>
typealias ArityFunction = kotlin.jvm.internal.FunctionBase<*>

// DispatchedTaskKt reads kotlinx-coroutines' _state as state.
internal var <T> DispatchedContinuation<T>.state: Any?
    get() = _state
    set(value) { _state = value }

// Loads the CoroutineExceptionHandler services, as kotlinx-coroutines does for its own handlers.
object ExceptionHandlerLoader {
    fun load(): Iterator<CoroutineExceptionHandler> = ServiceLoader.load(
        CoroutineExceptionHandler::class.java, CoroutineExceptionHandler::class.java.classLoader
    ).iterator()
}

// Types no library of this version has.
interface Signal<T>
interface SourceSequence
interface ReadableSequence
interface Sender<E> {
    fun token(): MarkerSymbol
}

/** An iterator over UByte values (kotlin-stdlib dropped its own). */
abstract class UByteIterator : Iterator<UByte> {
    final override fun next(): UByte = nextUByte()
    abstract fun nextUByte(): UByte
}
