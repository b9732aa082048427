/*
 * The target list of a guide step that highlights no view.
 */
package app.common;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TargetLists {
    public static final List<Integer> NONE = CollectionsKt.emptyList();

    private TargetLists() {
    }
}
