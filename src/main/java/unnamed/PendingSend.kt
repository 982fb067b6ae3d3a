@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.RESUME_TOKEN
import kotlinx.coroutines.channels.Closed as ClosedMarker
import kotlinx.coroutines.internal.LockFreeLinkedListNode as LinkedNode

abstract class PendingSend<E> : LinkedNode(), Sender<E> {
    /**
     * Every sender returns the shared RESUME_TOKEN.
     */
    override fun token(): MarkerSymbol = RESUME_TOKEN

    /**
     * Null by default, so undelivered elements trigger no callback.
     */
    open fun onUndeliveredElement(element: E): ((Throwable) -> Unit)? = null

    abstract fun enqueue(node: ClosedMarker<*>)
}
