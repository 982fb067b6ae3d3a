/*
 * Abstract linked-list node that is also callable with a nullable cause; subclasses implement
 * invoke.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.internal.LockFreeLinkedListNode

abstract class CancelHandler :
    LockFreeLinkedListNode(),
    (Throwable?) -> Unit {
    abstract override fun invoke(cause: Throwable?)
}
