/*
 * Holds the fixed API host and base URLs, plus helpers that percent-encode the path segments of a
 * URI and check that a Uri is neither null nor empty.
 */
package urls

import android.net.Uri
import java.net.URLEncoder

object ApiUrls {

    /**
     * Default base URL for API
     */
    private const val apiBaseUrl = "https://lb.responder.example/api/en-US"

    /**
     * Host URL for API
     */
    const val hostUrl = "https://lb.responder.example"

    fun getHostUrl(): String {
        return hostUrl
    }

    fun getApiBaseUrl(): String {
        return apiBaseUrl
    }

    fun encodeUri(sourceUri: String): String {
        return try {
            val uri = Uri.parse(sourceUri)
            val builder = uri.buildUpon()
            builder.path("")
            for (s in uri.pathSegments) {
                // pathSegments gives decoded segments, which are encoded again here. URLEncoder
                // writes a space as +, and that is swapped for %20, so "a b" becomes "a%20b".
                builder.appendEncodedPath(URLEncoder.encode(s, "utf-8").replace("+", "%20"))
            }
            builder.build().toString()
        } catch (e: Exception) {
            // If parsing or encoding fails, the input comes back unchanged.
            sourceUri
        }
    }

    fun isUsable(uri: Uri?): Boolean {
        return uri != null && uri != Uri.EMPTY
    }


}
