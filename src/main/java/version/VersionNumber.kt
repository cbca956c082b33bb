/*
 * Dotted version number kept as integer components and compared one component at a time, with
 * missing trailing parts read as zero. Equality, hashing and ordering all treat 1.2 and 1.2.0 as
 * the same version, while toString and getComponentCount keep the stored components.
 */
package version

class VersionNumber(private val values: List<Int>) : Comparable<VersionNumber> {

    private fun isEqualTo(other: VersionNumber): Boolean {
        val max: Int = Math.max(values.size, other.values.size)
        for (i in 0 until max) {
            var thisPart = 0
            var thatPart = 0
            if (i < values.size) {
                thisPart = values[i]
            }
            if (i < other.values.size) {
                thatPart = other.values[i]
            }
            if (thisPart - thatPart != 0) {
                return false
            }
        }
        return true
    }


    /**
     * Only the sign is meaningful. The first differing component's difference is scaled by 10 and
     * by its distance from the end; for example, [1,2] against [1,5] gives -3*10*(2-1) = -30.
     */
    override fun compareTo(other: VersionNumber): Int {
        val max = Math.max(values.size, other.values.size)
        for (i in 0 until max) {
            var thisPart = 0
            var thatPart = 0
            if (i < values.size) {
                thisPart = values[i]
            }
            if (i < other.values.size) {
                thatPart = other.values[i]
            }
            val diff = thisPart - thatPart
            if (diff != 0) {
                return diff * 10 * (max - i)
            }
        }
        return 0
    }


    override fun equals(other: Any?): Boolean {
        return if (other is VersionNumber) {
            isEqualTo(other)
        } else {
            // For anything that is not a VersionNumber this falls back to identity, so the result
            // is false.
            super.equals(other)
        }
    }


    /**
     * Dropping trailing zeros keeps the hash consistent with equals, so [1,2] and [1,2,0] hash
     * alike.
     */
    override fun hashCode(): Int {
        return values.dropLastWhile { it == 0 }.hashCode()
    }


    fun getComponentCount(): Int {
        return values.size
    }



    override fun toString(): String {
        return values.joinToString(".")
    }
}
