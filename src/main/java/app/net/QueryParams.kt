/*
 * Extension helpers that add query parameters to URL builders, filling org and user ids from
 * ConfigurationStore on request.
 */
package app.net

import android.net.Uri
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore

fun Uri.Builder.appendOrgId(key: String="OrgId"): Uri.Builder {
    return appendQueryParameter(key, ConfigurationStore.getInstance().orgId.toString())
}

fun Uri.Builder.appendUserId(key: String="UserId"): Uri.Builder {
    return appendQueryParameter(key, ConfigurationStore.getInstance().userId.toString())
}

/**
 * The part before the first "?" goes through buildApiPath, and existing pairs are re-added. A pair
 * with no "=" uses the whole pair as both key and value. Null args are skipped, so "a?x=1" with
 * ("y" to "#org") yields x=1&y=<orgId>.
 */
fun String.buildUrlWithParams(vararg args: Pair<String, String?>): String {
    val b = ServerUrlBuilder().buildApiPath(substringBefore("?"))

    if (contains("?")) {
        substringAfter("?").let { q ->
            q.split("&").forEach { pair ->
                b.appendParam(pair.substringBefore("="), pair.substringAfter("="))
            }
        }
    }

    args.forEach { (key, value) ->
        if(value != null) {
            b.appendParam(key, value)
        }
    }
    return b.toString()
}

/**
 * "#org" and "#uid" values are swapped for the stored ids; any other value passes as given.
 */
fun Uri.Builder.appendParam(key: String, value: String): Uri.Builder {
    val paramValue = when (value) {
        "#org" -> ConfigurationStore.getInstance().orgId.toString()
        "#uid" -> ConfigurationStore.getInstance().userId.toString()
        else -> value
    }
    return appendQueryParameter(key, paramValue)
}
