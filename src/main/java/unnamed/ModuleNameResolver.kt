@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package unnamed

import java.lang.reflect.Method

import kotlin.coroutines.jvm.internal.BaseContinuationImpl

/**
 * Reads the JPMS module name of a continuation's class through reflection,
 * as `Class.getModule` is only available from Java 9 on.
 */
object ModuleNameResolver {

    /**
     * Tries to access the JPMS module name of the given [BaseContinuationImpl] object.
     */
    fun resolveModuleName(
        continuation: BaseContinuationImpl
    ): String? {
        // The first call does the reflection lookup and caches it. Concurrent first calls may each
        // do it, but they store equivalent results.
        val moduleInfo = cache ?: loadModuleInfo(continuation)
        // Compared by identity: an earlier failed lookup means null is returned without retrying.
        if (moduleInfo === FALLBACK) {
            return null
        }
        // A null at any step gives null. An unnamed module's descriptor is null, so classes
        // outside named modules yield null.
        return moduleInfo.moduleMethod
            ?.invoke(continuation.javaClass)
            ?.let { module: Any ->
                moduleInfo.descriptorMethod?.invoke(module)
            }
            ?.let { moduleDescriptor: Any ->
                moduleInfo.nameMethod?.invoke(moduleDescriptor)
            }
            ?.let { it as? String }
    }

    /**
     * Keeps track of relevant methods for fetching name and descriptor of the
     * module.
     *
     * @property moduleMethod Retrieves the module instance of a class.
     * @property descriptorMethod Retrieves the module descriptor of a module.
     * @property nameMethod Retrieves the name of a module descriptor.
     */
    class ModuleInfo(
        val moduleMethod: Method?,
        val descriptorMethod: Method?,
        val nameMethod: Method?
    )

    /**
     * Cache for the [ModuleInfo] required for fetching the module name of an
     * [BaseContinuationImpl] object.
     *
     * This holds:
     * * [ModuleInfo] if the module can be resolved using reflection.
     * * [FALLBACK] if JPMS is not available on the current JVM for whatever reason.
     * * null if the module was not yet resolved, [resolveModuleName] is still
     *   called for the first time.
     */
    private var cache: ModuleInfo? = null

    /**
     * Default fallback for signaling that JPMS is not available on the current
     * JVM for whatever reason.
     */
    private val FALLBACK =
        ModuleInfo(
            null,
            null,
            null
        )

    /**
     * Loads modules with reflection to be able to read out the name of the
     * module of the given object.
     */
    fun loadModuleInfo(continuation: BaseContinuationImpl) = try {
        // On Java 8, Class has no getModule, so NoSuchMethodException lands in the catch and gives
        // FALLBACK.
        val javaLangClass = Class::class.java
        val getModuleMethod =
            javaLangClass.getDeclaredMethod("getModule")

        // A bootstrap class has a null class loader; the resulting exception is also caught and
        // gives FALLBACK.
        val module =
            continuation.javaClass.classLoader.loadClass("java.lang.Module")
        val getDescriptorMethod =
            module.getDeclaredMethod("getDescriptor")

        val moduleDescriptor =
            continuation.javaClass.classLoader.loadClass("java.lang.module.ModuleDescriptor")
        val nameMethod =
            moduleDescriptor.getDeclaredMethod("name")

        // Success is cached, so the reflection lookup runs at most once per successful load.
        ModuleInfo(getModuleMethod, getDescriptorMethod, nameMethod)
            .also {
                cache = it
            }
    } catch (_: Exception) {
        // Failure is cached as well, so later calls never retry the lookup.
        FALLBACK
            .also {
                cache = it
            }
    }
}
