package app.policy3

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A scanned policy code whose user id field is empty is not attributed to a user: its user id is the -1 that stands
 * for a missing field, as for the code's other fields, and not user 1.
 */
class PolicyCodeTest {

    @Test
    fun codeWithoutUserIdNamesNoUser() {
        val code = PolicyCode.parse("D1_1001__policy-field_0") as PolicyCode.D1Code
        assertEquals(-1L, code.getUserId())
        assertEquals(1001L, code.component1())
        assertEquals(5001L, (PolicyCode.parse("D1_1001_5001_policy-field_0") as PolicyCode.D1Code).getUserId())
    }
}
