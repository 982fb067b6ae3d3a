package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Always throws after resuming, by delegating to the unchecked variant.
 */
fun Continuation<*>.resumeWithException(exception: Throwable) {
    resumeWithExceptionUnchecked(exception)
}

/**
 * Fails this continuation with [exception] and then rethrows it.
 */
fun Continuation<*>.resumeWithExceptionUnchecked(exception: Throwable) {
    resumeWith(Result.failure(exception))
    throw exception
}

/**
 * Starts the coroutine with the given code block, reporting a failure to start to [completion].
 */
fun <T> (suspend () -> T).startCoroutineCancellable(completion: Continuation<T>) {
    try {
        // A throw while creating or resuming fails completion instead. resumeWithException then
        // rethrows that same exception to the caller.
        createCoroutineUnintercepted(completion).intercepted().resumeCancellable(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}

/**
 * Resumes this continuation through its interceptor, reporting a failure to [fatalCompletion].
 */
fun Continuation<Unit>.startCoroutineCancellable(fatalCompletion: Continuation<*>) {
    try {
        // Same pattern for an already created continuation, with the failure sent to
        // fatalCompletion.
        intercepted().resumeCancellable(Result.success(Unit))
    } catch (e: Throwable) {
        fatalCompletion.resumeWithException(e)
    }
}

/**
 * Starts the coroutine with the given code block and [receiver], reporting a failure to start to [completion].
 */
fun <R, T> (suspend R.() -> T).startCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((Throwable) -> Unit)? = null,
) {
    try {
        // onCancellation is passed through unchanged to resumeCancellable.
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellable(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}
