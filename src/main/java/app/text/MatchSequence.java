/*
 * Sequence holding an input string and a matcherSource; every iterator() call returns a new
 * DelimitedRangeIterator built over this object.
 */
package app.text;

import app.function.Encryptor;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class MatchSequence implements Sequence {
    public MatchSequence(String input, Encryptor matcherSource) {
        this.input = input;
        this.matcherSource = matcherSource;
    }

    @Override
    public final Iterator iterator() {
        return new DelimitedRangeIterator(this);
    }

    public final String input;
    public final Encryptor matcherSource;
}
