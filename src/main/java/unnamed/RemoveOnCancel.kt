@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.BeforeResumeCancelHandler as CancelNode
import kotlinx.coroutines.internal.LockFreeLinkedListNode as CancellableContinuation

class RemoveOnCancel(private val node: CancellableContinuation) : CancelNode() {
    /**
     * The cause is ignored, so any cancellation removes the node.
     */
    override fun invoke(cause: Throwable?) {
        node.remove()
    }

    override fun toString(): String = "RemoveOnCancel[$node]"
}
