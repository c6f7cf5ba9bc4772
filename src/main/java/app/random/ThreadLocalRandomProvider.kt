package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Every call asks for ThreadLocalRandom.current(), so each thread draws from its own generator.
 */
class ThreadLocalRandomProvider : kotlin.random.a_2() {
    /**
     * Do not cache this value and pass it to other threads.
     */
    override public val impl: Random
        get() = ThreadLocalRandom.current()

    override public fun nextDouble(until: Double): Double = ThreadLocalRandom.current().nextDouble(until)
    override public fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)
    override public fun nextLong(until: Long): Long = ThreadLocalRandom.current().nextLong(until)
    override public fun nextLong(from: Long, until: Long): Long = ThreadLocalRandom.current().nextLong(from, until)
}
