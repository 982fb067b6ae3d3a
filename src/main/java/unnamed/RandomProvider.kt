package unnamed

import kotlin.random.Random

open class RandomProvider: BaseRandomProvider() {
    /**
     * Every call returns a new PlatformRandom. Subclasses may override this.
     */
    override fun createRandom(): Random = PlatformRandom()
}
