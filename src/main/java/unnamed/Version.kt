/*
 * Packs major, minor and patch, each 0..255, into one Int with 8 bits apiece. Ordering, equality
 * and hashing all use that single number, so 1.2.3 packs to 65536+512+3=66051.
 */
package unnamed

class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {

    private val packed: Int = pack(major, minor, patch)

    companion object {
        // DEFAULT is read from VersionProvider once, when the companion is initialised.
        val DEFAULT: Version = VersionProvider.currentVersion()
    }

    override fun compareTo(other: Version): Int {
        // The subtraction cannot overflow, because packed values stay within 0..16777215.
        return packed - other.packed
    }

    fun pack(major: Int, minor: Int, patch: Int): Int {
        // 255 is a maximum allowed version number component value.
        require(major in 0..255 && minor in 0..255 && patch in 0..255) { "Version components are out of range: $major.$minor.$patch" }
        return (major shl 16) + (minor shl 8) + patch
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return packed == (other as? Version)?.packed
    }

    override fun hashCode(): Int {
        return packed
    }

    override fun toString(): String = "$major.$minor.$patch"

}
