/*
 * Parses underscore-separated policy strings into a sealed PolicyCode, either D1Code or Unknown,
 * and D1Code can turn its fields back into that string.
 */
package app.policy3

import java.util.Locale

sealed class PolicyCode {
    companion object {

        /**
         * A missing or non-numeric token yields the default, and a non-numeric token is still used
         * up.
         */
        private fun ListIterator<String>.parseLongOrDefault(default: Long) =
            if (hasNext()) next().toLongOrNull() ?: default else default

        private fun ListIterator<String>.nextOrNull() =
            if (hasNext()) next() else null

        // Expects "D1_<orgId>_<userId>_<currentPolicyId>_<timeStamp>"; anything else is Unknown.
        fun parse(fromStr: String): PolicyCode {
            // For example, "d1_5_7_p9_100" matches D1 regardless of case and gives orgId 5, userId
            // 7, policy "p9" and timeStamp 100. Any tokens after these are ignored.
            val tokens = fromStr.split("_").listIterator()

            when (tokens.nextOrNull()?.uppercase(Locale.ENGLISH)) {
                "D1" -> return D1Code(
                    tokens.parseLongOrDefault(-1L),
                    tokens.parseLongOrDefault(-1L),
                    tokens.nextOrNull(),
                    tokens.parseLongOrDefault(-1L)
                )
            }

            return Unknown
        }
    }

    object Unknown : PolicyCode()

    class D1Code(
        private val orgId: Long,
        private val userId: Long,
        private val currentPolicyId: String?,
        private val timeStamp: Long
    ) : PolicyCode() {
        /**
         * A null currentPolicyId is written as the text "null".
         */
        fun format(): String = "D1_${orgId}_${userId}_${currentPolicyId}_$timeStamp"
        fun getUserId() = userId

        /** The first field, for destructuring: val (id) = code. */
        operator fun component1() = orgId
    }
}
