/*
 * Lazily yields values from a GeneratorSequence: the first is a random integer, and each later one
 * comes from passing the previous value to getNextValue. Both hasNext and next compute on demand
 * while state is negative.
 */
package sequences

import java.util.NoSuchElementException
import kotlin.random.Random

/** Lazy iterator produced by [GeneratorSequence]. */
class GeneratorIterator<T : Any>(
    val sequence: GeneratorSequence<T>,
) : Iterator<T> {

    /** Last computed value; the following one is derived from it. */
    var nextValue: Any? = null

    /** -2 = first value not computed yet, -1 = next value needed, 0 = done, 1 = value ready. */
    var state: Int = -2

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = nextValue
        // Setting -1, not -2, makes the following computeNext derive from nextValue instead of
        // drawing a new random start.
        state = -1
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Computes the first value, or the next one from the previous value. */
    fun computeNext() {
        nextValue = if (state == -2) {
            // First value: a random number in 65536..Int.MAX_VALUE.
            Random.nextInt(2147418112) + 65536
        } else {
            sequence.getNextValue(nextValue!!)
        }
        state = 1
    }
}

/** An endless sequence: a random start, then each value derived from the one before. */
class GeneratorSequence<T : Any>(private val derive: (T) -> T) : Sequence<T> {
    override fun iterator(): Iterator<T> = GeneratorIterator(this)

    @Suppress("UNCHECKED_CAST")
    fun getNextValue(previous: Any): Any = derive(previous as T)
}
