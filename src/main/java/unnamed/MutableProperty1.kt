package unnamed

import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty1

/**
 * A one-receiver property whose value can also be set through [setter].
 */
public interface MutableProperty1<T, V> : KProperty1<T, V>, KMutableProperty<V> {
    public override val setter: Setter<T, V>

    /**
     * A setter is invoked directly with the receiver and the new value.
     */
    public interface Setter<T, V> : KMutableProperty.Setter<V>, (T, V) -> Unit
}
