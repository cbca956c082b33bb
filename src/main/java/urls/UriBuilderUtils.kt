/*
 * Adds key=value query parameters, parsed from a path string, to a Uri.Builder.
 */
package urls

import android.net.Uri

/**
 * appends query params from a path like "page/a-b-c/z/s?a=2&b=3&c=5"
 */
fun Uri.Builder.appendQueryParams(path: String?): Uri.Builder {
    return if (path == null) {
        this
    } else {
        // The string is split on ? and &, then on =. Pieces that do not split into exactly two
        // parts are skipped, so "page?a=2&b" adds only a=2.
        path
            .split("?", "&")
            .map { it.split("=") }
            .filter { it.size == 2 }
            .fold(this) { acc, uriPart -> acc.appendQueryParameter(uriPart[0], uriPart[1]) }
    }
}
