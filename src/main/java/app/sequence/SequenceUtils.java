/*
 * Sets of the values an iterator yields, such as the keys of a JSON object.
 */
package app.sequence;

import java.util.Iterator;
import java.util.Set;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class SequenceUtils {
    private SequenceUtils() {
    }

    public static <T> Sequence<T> asSequence(Iterator<T> iterator) {
        return SequencesKt.asSequence(iterator);
    }

    public static <T> Set<T> toSet(Sequence<T> sequence) {
        return SequencesKt.toSet(sequence);
    }
}
