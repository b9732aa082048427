/*
 * Drops from a list every item that the given rule accepts.
 */
package util;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> void forEachItem(List<T> items, Function1<? super T, Boolean> drop) {
        CollectionsKt.removeAll(items, drop);
    }
}
