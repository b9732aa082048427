/*
 * A value built on first use by its initializer, once, under a lock.
 */
package app.lazy;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class LazyValue {
    private final Lazy<?> value;

    public LazyValue(Function0<?> initializer) {
        value = LazyKt.lazy(initializer);
    }

    public Object get() {
        return value.getValue();
    }
}
