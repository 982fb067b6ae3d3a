package unnamed

/**
 * Subclasses implement invoke, so each instance can be passed wherever a (Throwable?) -> Unit is
 * expected.
 */
abstract class CancelHandler :
    CancellableContinuation(),
    (Throwable?) -> Unit {
    abstract override fun invoke(cause: Throwable?)
}
