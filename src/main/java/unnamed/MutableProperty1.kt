package unnamed

import kotlin.reflect.KMutableProperty as MutableProperty
import kotlin.reflect.KMutableProperty.Setter as PropertySetter

/**
 * A one-receiver property whose value can also be set through [setter].
 */
public interface MutableProperty1<T, V> : Property1<T, V>, MutableProperty<V> {
    public override val setter: Setter<T, V>

    /**
     * A setter is invoked directly with the receiver and the new value.
     */
    public interface Setter<T, V> : PropertySetter<V>, (T, V) -> Unit
}
