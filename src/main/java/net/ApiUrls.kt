package net

import app.net.buildUrlWithParams

/** The full API URL of [path] ("#org" and "#uid" segments filled in, a query after "?" kept as query) with [params] added to its query. */
fun buildUrlWithParams(path: String, vararg params: Pair<String, String>): String =
    path.buildUrlWithParams(*params)
