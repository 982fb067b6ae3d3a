@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.random.Random
import kotlin.random.jdk8.PlatformThreadLocalRandom

open class RandomProvider: SuppressionHelper() {
    /**
     * Every call returns a new PlatformThreadLocalRandom. Subclasses may override this.
     */
    override fun newRandom(): Random = PlatformThreadLocalRandom()
}
