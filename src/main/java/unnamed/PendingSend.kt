/*
 * Base for a sender that waits in a lock-free linked list. Its token() gives RESUME_TOKEN, it has
 * no undelivered-element handler unless a subclass overrides one, and subclasses decide what
 * enqueuing a Closed node does.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.RESUME_TOKEN
import kotlinx.coroutines.channels.Closed
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Symbol

abstract class PendingSend<E> : LockFreeLinkedListNode(), Sender<E> {
    override fun token(): Symbol = RESUME_TOKEN

    open fun onUndeliveredElement(element: E): ((Throwable) -> Unit)? = null

    abstract fun enqueue(node: Closed<*>)
}
