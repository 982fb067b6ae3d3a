/*
 * Looks up Throwable's addSuppressed and getSuppressed methods once by reflection, and
 * addSuppressedSafe calls addSuppressed only when it was found, doing nothing otherwise. newRandom
 * hands out a new fallback thread-local random source.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.lang.reflect.Method
import kotlin.random.Random
import kotlin.random.FallbackThreadLocalRandom

/**
 * Reflective access to suppressed exceptions and the default random source.
 */
open class SuppressionHelper {

    open fun addSuppressedSafe(cause: Throwable, exception: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newRandom(): Random = FallbackThreadLocalRandom()

    object SuppressedMethods
    {

        /*
         * Get the underlying 'addSuppressed' and 'getSuppressed' methods via reflection.
         */
        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {

            val methods = Throwable::class.java.methods
            // Only an addSuppressed taking exactly one Throwable parameter matches; either field
            // stays null when no matching method exists.
            addSuppressedMethod = methods.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }

        }

    }

}
