/*
 * Lazily yields a chain of values: the source's initial value first, then each value computed from
 * the one before, stopping at the first null.
 */
package app.sequence

import app.text.MatchNextFunction
import java.util.NoSuchElementException

internal class GeneratorIterator(
    private val source: () -> Any?,
) : MutableIterator<Any> {
    /**
     * -2 before any value has been computed, -1 after next() consumed one, 0 when exhausted, 1
     * when value holds an unconsumed item.
     */
    private var state = -2
    private var value: Any? = null

    private fun calcNext() {
        value = if (state == -2) {
            source()
        } else {
            MatchNextFunction.INSTANCE.invoke(value!!)
        }
        state = if (value == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            calcNext()
        }
        return state == 1
    }

    override fun next(): Any {
        if (state < 0) {
            calcNext()
        }
        if (state == 0) throw NoSuchElementException()
        val current = value as Any
        state = -1
        return current
    }

    override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
