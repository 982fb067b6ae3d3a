package unnamed

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.MutablePropertyReference2
import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.PropertyReference2
import kotlin.jvm.internal.ClassReference as ReflectedClassImpl
import kotlin.jvm.internal.PackageReference as PackageContainerImpl
import kotlin.reflect.KDeclarationContainer as DeclarationContainer
import kotlin.reflect.KMutableProperty1 as MutableProperty1

@Suppress("DEPRECATION")
public open class ReflectionSupport {
    /**
     * Each call wraps the class in a new ReflectedClassImpl.
     */
    public open fun createKotlinClass(jClass: Class<*>): ReflectedClass =
        ReflectedClassImpl(jClass)

    /**
     * A new PackageContainerImpl is built on every call.
     */
    public open fun getOrCreateKotlinPackage(jClass: Class<*>, moduleName: String): DeclarationContainer =
        PackageContainerImpl(jClass, moduleName)

    /**
     * Renders the lambda class's first generic interface. The text is therefore its function type,
     * not its body.
     */
    public open fun renderLambdaToString(lambda: ArityFunction): String =
        renderLambdaToString(lambda.javaClass.genericInterfaces[0].toString())

    /**
     * The cast throws ClassCastException if this Lambda is not an ArityFunction.
     */
    public open fun renderLambdaToString(lambda: Lambda<*>): String =
        renderLambdaToString(lambda as ArityFunction)

    private fun renderLambdaToString(line: String) =
        // Drop "kotlin.jvm.functions." prefix, e.g. "kotlin.jvm.functions.Function2<java.lang.String, java.lang.Integer, kotlin.Unit>"
        if (line.startsWith("kotlin.jvm.functions."))
            line.substring("kotlin.jvm.functions.".length)
        else
            line

    /**
     * Each reference is returned unchanged. These are open, so a subclass can return other
     * objects.
     */
    public open fun function(f: FunctionReference): ReflectedFunction = f

    public open fun mutableProperty0(p: MutablePropertyReference0): MutableProperty0 = p
    public open fun mutableProperty1(p: MutablePropertyReference1): MutableProperty1<*, *> = p
    public open fun mutableProperty2(p: MutablePropertyReference2): MutableProperty2 = p

    public open fun property0(p: PropertyReference0): Property0 = p
    public open fun property1(p: PropertyReference1): Property1<*, *> = p
    public open fun property2(p: PropertyReference2): Property2 = p
}
