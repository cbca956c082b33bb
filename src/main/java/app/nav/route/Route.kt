/*
 * Defines typed navigation targets for the sign-in flow, each carrying a fixed destination name
 * and an argument map passed up to NavDestination2.
 */
package app.nav.route

import androidx.navigation.NavOptions
import app.navigation.NavDestination2

sealed class Route (destination: String,
                    args: Map<String, String> = mapOf(),
): NavDestination2(destination, args) {

    /**
     * The route is just the destination string, and argument values are not appended here.
     */
    override val route: String
        get() = destination

    /**
     * The domain value is sent under the key domainArg, not domain, and blank defaults give empty
     * argument strings.
     */
    data class ForgotPass(private val username: String = "",
                          private val domain: String = "" ) :
        Route(destination = DESTINATION, args = mapOf("username" to username,
                                                      "domainArg" to domain)) {

        companion object {
            const val DESTINATION = "forgot_pass"
        }
    }

    data class ResetPass(private val accessToken: String = ""): Route(destination = DESTINATION,
                                                                      mapOf("accessToken" to accessToken) ) {
        companion object {
            const val DESTINATION = "reset_pass"
        }
    }

    data object SignIn: Route("sign_in") {
        const val DESTINATION = "sign_in"

        /**
         * Navigating here pops the back stack up to and including an existing sign_in entry, so
         * the new sign-in screen replaces it rather than stacking on top.
         */
        override val navOptions: NavOptions
            get() = NavOptions.Builder()
                .setPopUpTo(route, inclusive = true).build()
    }

    /**
     * The password travels under the key authPass, alongside the username, OTP text and auth URL.
     */
    data class TwoFactorAuth(private val username: String = "",
                             private val password: String = "",
                             private val authOtpText: String = "",
                             private val authUrl: String = "",) : Route(destination = DESTINATION,
                                                                 args = mapOf("username" to username,
                                                                              "authOtpText" to authOtpText,
                                                                              "authUrl" to authUrl,
                                                                              "authPass" to password)) {

        companion object {
            const val DESTINATION = "two_factor_auth"
        }

    }

}
