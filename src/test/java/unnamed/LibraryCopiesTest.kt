/*
 * Exercises small helpers that live next to the kotlinx.coroutines and Kotlin standard library
 * code: a conflated channel, cancellable coroutine start, uncaught-exception routing, job and
 * linked-list helpers, the event loop's time source, reflection, collections and a version type.
 * The file-level suppressions let the tests reach internal declarations directly. RecordingHandler
 * is a CoroutineExceptionHandler that the tests share through its companion events list.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.*
import kotlinx.coroutines.internal.LockFreeLinkedListHead
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.selects.select
import org.junit.Assert.*
import org.junit.Test

/** Registered in META-INF/services, so ExceptionHandlerLoader loads it. */
class RecordingHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Records "loaded" for every exception it sees. When the message is "fail" it then throws, so
     * handleUncaught's handling of a failing handler can be checked.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        events += "loaded"
        if (exception.message == "fail") throw IllegalStateException("handler")
    }
    /**
     * Shared between the handler and handleUncaught, which also adds the thread handler's events
     * here so that their order can be asserted.
     */
    companion object { val events = mutableListOf<Any>() }
}

class LibraryCopiesTest {
    @Test fun conflatedChannel() {
        val undelivered = mutableListOf<Int>()
        // The lambda receives every element the channel drops without delivering it.
        val ch = ConflatedChannel<Int> { undelivered += it }
        // A conflated channel keeps only the newest element. Sending 2 replaces 1, so 1 goes to
        // the undelivered handler and 2 is what the next receive gets.
        ch.trySend(1); ch.trySend(2)
        assertEquals(2, ch.tryReceive().getOrNull())
        assertEquals(listOf(1), undelivered)
        runBlocking {
            val waiting = async { ch.receive() }
            // yield lets the async block suspend in receive first, so the send hands 3 straight to
            // a waiting receiver.
            yield(); ch.trySend(3)
            assertEquals(3, waiting.await())
            ch.trySend(4)
            assertEquals(4, select<Int> { ch.onReceive { it } })
        }
        ch.trySend(5); ch.close()
        // After close, sends fail as closed, but the buffered 5 can still be received once before
        // receive also reports closed.
        assertTrue(ch.trySend(6).isClosed)
        assertEquals(5, ch.tryReceive().getOrNull())
        assertTrue(ch.tryReceive().isClosed)
        val cancelled = ConflatedChannel<Int> { undelivered += it }
        // Cancelling drops the buffered 7, which reaches the handler. That extends the list to 1
        // and 7.
        cancelled.trySend(7); cancelled.cancel()
        assertEquals(listOf(1, 7), undelivered)
    }

    @Test fun startCoroutineCancellable() {
        val queued = mutableListOf<Runnable>()
        var result: Result<Int>? = null
        val queuing = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) { queued += block }
        }
        // With a dispatcher that only queues blocks, starting does not run the body. result stays
        // null until the queued Runnable runs.
        suspend { 1 }.startCoroutineCancellable(Continuation(queuing) { result = it })
        assertNull(result)
        queued.single().run()
        assertEquals(1, result!!.getOrThrow())
        suspend { 2 }.startCoroutineCancellable(Continuation(Dispatchers.Unconfined) { result = it })
        assertEquals(2, result!!.getOrThrow())
        // The Job is already cancelled, so the continuation resumes with a CancellationException
        // instead of the value 3.
        suspend { 3 }.startCoroutineCancellable(Continuation(Dispatchers.Unconfined + Job().apply { cancel() }) { result = it })
        assertTrue(result!!.exceptionOrNull() is CancellationException)
        val boom = IllegalStateException("boom")
        val failing = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = throw boom
        }
        // When dispatch throws, the same exception both leaves startCoroutineCancellable and is
        // passed to the continuation, as the next line checks.
        assertSame(boom, assertThrows(IllegalStateException::class.java) {
            suspend { 4 }.startCoroutineCancellable(Continuation(failing) { result = it })
        })
        assertSame(boom, result!!.exceptionOrNull())
    }

    @Test fun handleUncaught() {
        val thread = Thread.currentThread()
        val old = thread.uncaughtExceptionHandler
        val events = RecordingHandler.events
        // The thread's handler appends to the same events list, so "loaded" from RecordingHandler
        // and the exception itself land in one ordered list.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> events += e }
        try {
            val e = Exception("x")
            CoroutineExceptionHandling.handleUncaught(EmptyCoroutineContext, e)
            // Other loaded handlers (kotlinx-coroutines-android's) may report too: only ours is checked
            assertEquals(listOf("loaded", e), events.filter { it == "loaded" || it === e })
            events.clear()
            val f = Exception("fail")
            CoroutineExceptionHandling.handleUncaught(EmptyCoroutineContext, f)
            // A handler that throws produces a Throwable whose cause is the handler's exception.
            // The original exception must still arrive last.
            assertTrue(events.any { it is Throwable && it.cause?.message == "handler" })
            assertSame(f, events.last())
        } finally {
            // Restores the thread's earlier handler even if an assertion failed.
            thread.uncaughtExceptionHandler = old
        }
    }

    @Test fun jobsScopeCollectorNode() {
        val parent = createJob()
        val child = createJob(parent)
        parent.cancel()
        // The child was created with parent as its parent, so cancelling the parent cancels it
        // too.
        assertTrue(child.isCancelled)
        // EmptyScope carries no Job, so cancelling it throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { EmptyScope.cancel() }
        val collector = ThrowingCollector()
        // While exception is still null, emit throws NullPointerException. Once set, emit throws
        // that exception instead.
        assertThrows(NullPointerException::class.java) { runBlocking { collector.emit(1) } }
        collector.exception = ArithmeticException()
        assertThrows(ArithmeticException::class.java) { runBlocking { collector.emit(1) } }
        val head = LockFreeLinkedListHead()
        val node = LockFreeLinkedListNode()
        head.addLast(node)
        // Invoking RemoveOnCancel with a null cause unlinks its node, leaving the list head empty.
        RemoveOnCancel(node).invoke(null)
        assertTrue(head.isEmpty)
    }

    @Test fun threadEventLoopUnparksThroughAnInstalledTimeSource() {
        val loopThread = Thread {}
        val unparked = mutableListOf<Thread>()
        val loop = object : ThreadEventLoop() {
            override fun getThread() = loopThread
            override fun dispatch(context: CoroutineContext, block: Runnable) {}
        }
        // The installed time source records unpark calls, so the test can see which thread the
        // loop wakes without parking anything.
        timeSource = object : AbstractTimeSource() {
            override fun currentTimeMillis() = 0L
            override fun nanoTime() = 0L
            override fun wrapTask(block: Runnable) = block
            override fun trackTask() {}
            override fun unTrackTask() {}
            override fun registerTimeLoopThread() {}
            override fun unregisterTimeLoopThread() {}
            override fun parkNanos(blocker: Any, nanos: Long) {}
            override fun unpark(thread: Thread) { unparked += thread }
        }
        // timeSource is reset in finally so later tests fall back to the default time source.
        try { loop.unpark() } finally { timeSource = null }
        assertEquals(listOf(loopThread), unparked)
    }

    @Test fun reflection() {
        val continuation = suspend { }.createCoroutineUnintercepted(Continuation(EmptyCoroutineContext) { })
        // resolveModuleName gives null for this continuation.
        assertNull(ModuleNameResolver.resolveModuleName(continuation as BaseContinuationImpl))
        val support = ReflectionSupport()
        assertEquals(String::class, support.createKotlinClass(String::class.java))
        val lambda: (String) -> Int = { it.length }
        // The lambda is rendered as its function type with boxed Java parameter and return types.
        assertEquals("Function1<java.lang.String, java.lang.Integer>", support.renderLambdaToString(lambda as Lambda<*>))
    }

    @Test fun collectionsAndValues() {
        // The signed byte -1 is read as the unsigned 255.
        val bytes = UByteArray(byteArrayOf(1, -1))
        assertTrue(255u.toUByte() in bytes)
        // The list holds a boxed Int, not a UByte, so containsAll is false even though 1 is
        // present.
        assertFalse(bytes.containsAll(listOf<Any>(1) as Collection<UByte>))
        assertEquals(listOf<UByte>(1u, 255u), bytes.toList())
        assertThrows(NoSuchElementException::class.java) { bytes.iterator().apply { next(); next() }.next() }
        var calls = 0
        // The sequence is lazy and maps on each pass: no calls yet, then two per toList, so calls
        // reaches 4 after the next two lines.
        val tens = TransformingSequence(sequenceOf(1, 2)) { calls++; it * 10 }
        assertEquals(0, calls)
        assertEquals(listOf(10, 20), tens.toList())
        assertEquals(listOf(10, 20), tens.toList())
        assertEquals(Pair(1, "a"), 1 pairWith "a")
        val random = RandomProvider()
        assertNotSame(random.newRandom(), random.newRandom())
        val cause = Exception()
        SuppressionHelper().addSuppressedSafe(cause, ArithmeticException())
        assertTrue(cause.suppressed.single() is ArithmeticException)
        IndexChecks.checkToIndex(3, 3)
        assertThrows(IndexOutOfBoundsException::class.java) { IndexChecks.checkToIndex(4, 3) }
        val lazy = LazyFactory.createLazy { ++calls }
        assertEquals(lazy.value, lazy.value)
        // The lazy body runs only once, taking calls from 4 to 5, and both reads return that
        // value.
        assertEquals(5, calls)
    }

    @Test fun versionAndFormatter() {
        assertEquals("1.5.21", VersionProvider.currentVersion().toString())
        // The hash packs the parts into bytes: 1×65536 + 2×256 + 3 = 66051. A part of 256 no
        // longer fits, so Version(256, 0, 0) is rejected.
        assertEquals(66051, Version(1, 2, 3).hashCode())
        // Parts compare as numbers, not text, so 2 < 10 decides it.
        assertTrue(Version(1, 2, 3) < Version(1, 10, 0))
        assertThrows(IllegalArgumentException::class.java) { Version(256, 0, 0) }
        assertEquals("a.txt -> b: copy", FilePairFormatter.formatTransfer(File("a.txt"), File("b"), "copy"))
        // Without a target or reason, only the source file's name is shown.
        assertEquals("a.txt", FilePairFormatter.formatTransfer(File("a.txt"), null, null))
        assertThrows(NullPointerException::class.java) { FilePairFormatter.formatTransfer(null, null, null) }
    }
}
