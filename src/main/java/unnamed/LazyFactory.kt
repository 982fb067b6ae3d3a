/*
 * Wraps Kotlin's lazy in synchronized mode, so the initializer runs only once across threads.
 */
package unnamed

object LazyFactory {
    fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED, initializer = initializer)
}
