/*
 * Splits sequence.input into the index ranges that lie between successive matches found by
 * matcherSource, and always ends with one range from the last match's end to the end of the input.
 * Ranges are computed one at a time, only when hasNext or next asks for one.
 */
package app.text

import java.util.NoSuchElementException

internal class DelimitedRangeIterator(private val sequence: MatchSequence) :
    MutableIterator<IntRange> {
    /**
     * -1 means the next range must be computed, 1 means nextRange is ready, and 0 means iteration
     * is over.
     */
    private var state = -1
    private var currentStartIndex: Int = 0.coerceIn(0, sequence.input.length)
    private var nextSearchIndex: Int = currentStartIndex
    private var nextRange: IntRange? = null

    private fun calculateNext() {
        // A negative search index marks that the final trailing range has already been produced.
        if (nextSearchIndex < 0) {
            state = 0
            nextRange = null
            return
        }

        if (nextSearchIndex > sequence.input.length) {
            nextRange = IntRange(currentStartIndex, sequence.input.lastIndex)
            nextSearchIndex = -1
        } else {
            val nextMatch = sequence.matcherSource(sequence.input, nextSearchIndex)
            // matcherSource must return a start and length pair, or null when no delimiter is
            // left, in which case the rest of the input becomes the last range. For example, input
            // "a,b" with a match at 1 of length 1 gives 0..0, then 2..2, then stops.
            val match = nextMatch as Pair<Int, Int>? ?: run {
                nextRange = IntRange(currentStartIndex, sequence.input.lastIndex)
                nextSearchIndex = -1
                state = 1
                return
            }
            val matchStart = match.first
            val matchLength = match.second

            nextRange = currentStartIndex until matchStart

            // With an empty input and no match, the single range produced is 0..-1, which is
            // empty.
            currentStartIndex = matchStart + matchLength
            // An empty match moves the search forward by one
            nextSearchIndex = currentStartIndex + if (matchLength == 0) 1 else 0
        }

        // A range is ready
        state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1) {
            calculateNext()
        }
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) {
            calculateNext()
        }
        if (state == 0) throw NoSuchElementException()
        val result = nextRange as IntRange

        // Do not return same value twice.
        nextRange = null
        state = -1

        return result
    }

    override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
