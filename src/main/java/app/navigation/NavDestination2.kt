package app.navigation

import android.net.Uri
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavOptions
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.NavDeepLink

open class NavDestination2(

    open val destination: String,
    open val args: Map<String, String> = emptyMap(),

    ) {

    open fun getDeepLink(): NavDeepLink? = null

    /** The route this destination is registered under; the destination string by default. */
    open val route: String
        get() = destination

    /** Options applied when navigating here; none by default. */
    open val navOptions: NavOptions?
        get() = null

    /**
     * One argument per key, built once at construction; the values are not used here and appear
     * only in buildRoute.
     */
    val navArguments = args.map { (key, _) ->
        navArgument(key, ::configureNavArgument)
    }

    /**
     * Example: destination "detail" with args {"id" to "5"} gives "detail/id/{id}"; buildRoute
     * gives "detail/id/5". Each value is encoded in the route (a '#', '/', '?' or space would cut
     * it), and the navigation library decodes it for the destination's arguments.
     */
    fun buildRoutePattern(): String {
        return StringBuilder().apply {
            append(destination)
            args.entries.forEach { (key, _) ->
                append("/${key}/{$key}")
            }
        }.toString()
    }

    fun buildRoute(): String {
        return StringBuilder().apply {
            append(destination)
            args.entries.forEach { (key, value) ->
                append("/${key}/${Uri.encode(value)}")
            }
        }.toString()
    }

    private fun configureNavArgument(navArgument: NavArgumentBuilder) {
        navArgument.type = NavType.StringType
    }
}
