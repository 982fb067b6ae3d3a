/*
 * Pairs a result value of any type with a handler that takes a Throwable on cancellation.
 */
package unnamed

data class CompletedWithCancellation(val result: Any?, val onCancellation: (Throwable) -> Unit)
