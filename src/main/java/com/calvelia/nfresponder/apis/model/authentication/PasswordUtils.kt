/*
 * Checks a candidate password against a weak or strong policy and reports every criterion it
 * fails. The companion chooses the policy kind from the permission profile. The constructor builds
 * the matching policy, and for the strong policy it reads the current user name from
 * ConfigurationStore to use as a blacklist. passwordStrengthTest then runs the length, blacklist
 * and character-class checks independently.
 */
package com.calvelia.nfresponder.apis.model.authentication

import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import java.util.EnumSet

class PasswordUtils(policyKind: PolicyKind) {

    enum class PolicyKind { WEAK, STRONG }

    /**
     * Only STRONG blacklists the user name; WEAK keeps an empty blacklist.
     */
    val policy: PasswordPolicy = ConfigurationStore.instance.userDetails.let { userDetails ->
        when (policyKind) {
            PolicyKind.WEAK -> WeakPolicy()
            PolicyKind.STRONG -> StrongPolicy().setBlackList(
                listOf(userDetails.userName)
            )
        }
    }

    /**
     * Returns the set of criteria that the password fails.
     */
    fun passwordStrengthTest(password: String):EnumSet<StrengthCriterion> {
        val result = EnumSet.noneOf(StrengthCriterion::class.java)
        // The checks are independent, so one password can fail several. Under STRONG, "abc" gives
        // TOO_SHORT and ENTROPY_TEST unless it equals the user name.
        if(!policy.lengthTest(password)) { result.add(StrengthCriterion.TOO_SHORT) }
        if(!policy.blackListTest(password)) { result.add(StrengthCriterion.BLACK_LIST_TEST) }
        if(!policy.entropyTest(password)) { result.add(StrengthCriterion.ENTROPY_TEST) }
        return result
    }

    abstract inner class PasswordPolicy() {
        var minLength = 0
            protected set
        val blackList: HashSet<String> = HashSet()
        /**
         * Matches the whole password exactly and case-sensitively, so "Alice1" passes a blacklist
         * containing "alice".
         */
        internal fun blackListTest(string: String) = !blackList.contains(string)
        /**
         * A whitespace-only password fails whatever its length.
         */
        internal fun lengthTest(password: String) = password.isNotBlank() && password.length >= minLength
        internal abstract fun entropyTest(password: String): Boolean
        internal fun setBlackList(blackList: Collection<String>): PasswordPolicy {
            this.blackList.addAll(blackList)
            return this
        }
    }

    private inner class StrongPolicy: PasswordPolicy() {
        init {
            minLength = 8
        }
        internal val matchCriteria = arrayOf("[0-9]", "[!@#\$%^&*(),._+\\-=}{\\]\\[|\":;?></~`'\\\\]", "[A-Z]", "[a-z]")
        /**
         * All four character classes must appear at least once. "Passw0rd" has no special
         * character and fails, while "Passw0rd!" passes.
         */
        override fun entropyTest(password: String): Boolean
                = matchCriteria.sumOf { genre -> if(password.contains(Regex(".*$genre.*"))) 1 else 0 } == matchCriteria.size
    }

    private inner class WeakPolicy: PasswordPolicy(){
        init {
            minLength = 6
        }
        /**
         * Under WEAK only the length check can fail, since its blacklist stays empty.
         */
        override fun entropyTest(password: String): Boolean = true
    }

    enum class StrengthCriterion {
        TOO_SHORT,
        BLACK_LIST_TEST,
        ENTROPY_TEST
    }

    companion object {
        /**
         * The profile is read at each call, and the result is meant to be passed to the
         * constructor.
         */
        fun policyStrength() = if (PermissionProfileResolver().isStrongPasswordPolicy) PolicyKind.STRONG else PolicyKind.WEAK
    }
}
