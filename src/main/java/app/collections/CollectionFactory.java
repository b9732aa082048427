/*
 * Read-only sets from arrays, for the transport's fixed key and code sets.
 */
package app.collections;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class CollectionFactory {
    private CollectionFactory() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return SetsKt.setOf(items);
    }
}
