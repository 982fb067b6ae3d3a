/*
 * Keeps at most one buffered element for a coroutine channel, guarded by a lock. offerInternal
 * either hands the element straight to a waiting receiver or overwrites the buffer, and the poll
 * methods take the buffered element and reset the buffer to EMPTY. swapValue is the one place the
 * buffer is replaced, and it reports a dropped element through onUndeliveredElement;
 * onCancelIdempotent uses it to clear the buffer on cancellation. The buffer flags tell the base
 * channel the buffer is never full, so sends never suspend.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EQUALS_MISSING")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.AbstractChannel
import kotlinx.coroutines.internal.UndeliveredElementException
import kotlinx.coroutines.internal.callUndeliveredElementCatchingException
import kotlinx.coroutines.ASSERTIONS_ENABLED
import kotlinx.coroutines.RESUME_TOKEN
import kotlinx.coroutines.channels.Closed
import kotlinx.coroutines.channels.EMPTY
import kotlinx.coroutines.channels.OFFER_SUCCESS
import kotlinx.coroutines.channels.POLL_FAILED
import kotlinx.coroutines.channels.Receive
import kotlinx.coroutines.channels.ReceiveOrClosed
import kotlinx.coroutines.selects.ALREADY_SELECTED
import kotlinx.coroutines.selects.SelectInstance

/**
 * Buffered channel with a resolution strategy for overflowing elements (conflation).
 * This channel has a capacity of one buffered element and allows sends without suspension:
 * if the buffer contains an element, the element in the buffer is replaced by the newly sent element.
 * The receiver always gets the last element sent.
 */
open class ConflatedChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    protected final override val isBufferAlwaysEmpty: Boolean get() = false
    /**
     * EMPTY is a sentinel compared by identity, meaning no element is buffered; a stored null is
     * still a real element.
     */
    protected final override val isBufferEmpty: Boolean get() = value === EMPTY
    protected final override val isBufferAlwaysFull: Boolean get() = false
    protected final override val isBufferFull: Boolean get() = false

    private val lock = ReentrantLock()
    private var value: Any? = EMPTY

    /**
     * Returns the close token if closed for send, OFFER_SUCCESS when the element was buffered, or
     * the receiver's offerResult when a waiting receiver took it.
     */
    protected override fun offerInternal(element: E): Any {
        var receive: ReceiveOrClosed<E>? = null
        lock.withLock {
            val closed = closedForSend
            if (closed != null) return closed
            // if an element has not been taken yet, then offer just replaces this element
            if (value === EMPTY) {
                loop@ while (true) {
                    // Receivers are looked for only when the buffer is empty; a null token means
                    // that receiver could not be resumed, so the loop takes the next one until the
                    // queue is empty or a Closed is found.
                    receive = takeFirstReceiveOrPeekClosed() ?: break
                    if (receive is Closed<*>) return receive!!
                    when (val token = receive!!.tryResumeReceive(element, null)) {
                        null -> continue@loop
                        else -> {
                            if (ASSERTIONS_ENABLED && token !== RESUME_TOKEN) throw AssertionError() // not found other tokens
                            break@loop
                        }
                    }
                }
            } else {
                receive = null
            }
            if (receive === null) {
                // The new element is already stored when a failure from the dropped old element's
                // callback is thrown, and the throw happens while the lock is held.
                swapValue(element)?.let { throw it }
                return OFFER_SUCCESS
            }

        }
        // The receiver was removed from the queue under the lock, and its resume is completed
        // outside it with the element it was promised.
        receive!!.completeResumeReceive(element)
        return receive!!.offerResult
    }

    protected override fun pollInternal(): Any? {
        lock.withLock {
            val result = value
            return when {
                // An empty buffer reports the close token when the channel is closed for send,
                // otherwise POLL_FAILED.
                result === EMPTY -> closedForSend ?: POLL_FAILED
                else -> {
                    value = EMPTY // make buffer empty
                    result
                }
            }
        }
    }

    override fun pollSelectInternal(select: SelectInstance<*>): Any? {
        lock.withLock {
            val result = value
            return when {
                result === EMPTY -> closedForSend ?: POLL_FAILED
                // The select must be won before the element is taken, so a select already
                // completed elsewhere leaves the buffer untouched.
                !select.trySelect() -> ALREADY_SELECTED
                else -> {
                    value = EMPTY // make buffer empty
                    result
                }
            }
        }
    }

    private fun swapValue(element: Any?): UndeliveredElementException? {
        var undeliveredElementException: UndeliveredElementException? = null
        val old = value
        if (old !== EMPTY) {
            // A failing callback is caught and returned rather than thrown, so the new value below
            // is still stored.
            undeliveredElementException = onUndeliveredElement?.callUndeliveredElementCatchingException(old as E)
        }
        value = element
        return undeliveredElementException
    }

    protected override fun enqueueReceiveInternal(receive: Receive<E>): Boolean {
        lock.withLock {
            // Enqueueing under the same lock keeps it from interleaving with offerInternal's check
            // of the buffer and the receiver queue.
            return super.enqueueReceiveInternal(receive)
        }
    }

    protected override fun onCancelIdempotent(wasClosed: Boolean) {
        val undelivered = lock.withLock {
            swapValue(EMPTY)
        }
        super.onCancelIdempotent(wasClosed)
        // Base cancellation has already run by this point, so the dropped element's failure is
        // raised only after the channel is fully cancelled.
        undelivered?.let { throw it } // if there was an undelivered element, throw it at the end
    }

    override val bufferDebugString: String get() = "(value=$value)"
}
