/*
 * Sequence holding an input string and a matcherSource; every iterator() call returns a new
 * DelimitedRangeIterator built over this object.
 */
package app.text;

import kotlin.jvm.functions.Function2;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class MatchSequence implements Sequence {
    public MatchSequence(String input, Function2 matcherSource) {
        this.input = input;
        this.matcherSource = matcherSource;
    }

    @Override
    public final Iterator iterator() {
        return new DelimitedRangeIterator(this);
    }

    public final String input;
    public final Function2 matcherSource;
}
