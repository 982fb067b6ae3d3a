package unnamed

/**
 * Creates a [Pair] from this and [that].
 */
public infix fun <A, B> A.pairWith(that: B): Pair<A, B> = Pair(this, that)
