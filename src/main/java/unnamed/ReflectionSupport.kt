/*
 * Builds Kotlin reflection wrappers for Java classes and packages, turns lambdas into readable
 * type text and exposes reference objects as reflection interfaces. Each method is open, so a
 * subclass can replace any one of them. Both lambda renderers end in the private helper, which
 * trims the package prefix from the lambda's first generic interface.
 */
package unnamed

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.MutablePropertyReference2
import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.PropertyReference2
import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.PackageReference
import kotlin.reflect.KClass
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KMutableProperty2
import kotlin.reflect.KProperty0
import kotlin.reflect.KProperty1
import kotlin.reflect.KProperty2

@Suppress("DEPRECATION")
public open class ReflectionSupport {
    /**
     * Each call wraps the class in a new ClassReference.
     */
    public open fun createKotlinClass(jClass: Class<*>): KClass<*> =
        ClassReference(jClass)

    /**
     * A new PackageReference is built on every call.
     */
    public open fun getOrCreateKotlinPackage(jClass: Class<*>, moduleName: String): KDeclarationContainer =
        PackageReference(jClass, moduleName)

    /**
     * Example: kotlin.jvm.functions.Function1<java.lang.String, kotlin.Unit> renders as
     * Function1<java.lang.String, kotlin.Unit>; a class with no generic interfaces throws an index
     * error.
     */
    public open fun renderLambdaToString(lambda: FunctionBase<*>): String =
        renderLambdaToString(lambda.javaClass.genericInterfaces[0].toString())

    /**
     * The cast throws ClassCastException if this Lambda is not a FunctionBase.
     */
    public open fun renderLambdaToString(lambda: Lambda<*>): String =
        renderLambdaToString(lambda as FunctionBase<*>)

    private fun renderLambdaToString(line: String) =
        // Drop "kotlin.jvm.functions." prefix, e.g. "kotlin.jvm.functions.Function2<java.lang.String, java.lang.Integer, kotlin.Unit>"
        if (line.startsWith("kotlin.jvm.functions."))
            line.substring("kotlin.jvm.functions.".length)
        else
            line

    /**
     * Returns f itself, since a FunctionReference already is a KFunction.
     */
    public open fun function(f: FunctionReference): KFunction<*> = f

    /**
     * These six return their argument unchanged, because each reference type already implements
     * the interface returned, so only the static type widens.
     */
    public open fun mutableProperty0(p: MutablePropertyReference0): KMutableProperty0<*> = p
    public open fun mutableProperty1(p: MutablePropertyReference1): KMutableProperty1<*, *> = p
    public open fun mutableProperty2(p: MutablePropertyReference2): KMutableProperty2<*, *, *> = p

    public open fun property0(p: PropertyReference0): KProperty0<*> = p
    public open fun property1(p: PropertyReference1): KProperty1<*, *> = p
    public open fun property2(p: PropertyReference2): KProperty2<*, *, *> = p
}
