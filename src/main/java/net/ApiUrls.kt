package net

import app.net.ServerUrlBuilder

/** The full API URL of [path] ("#org" and "#uid" segments filled in) with [params] as its query. */
fun buildUrlWithParams(path: String, vararg params: Pair<String, String>): String =
    ServerUrlBuilder().buildApiPath(path).apply {
        params.forEach { (name, value) -> appendQueryParameter(name, value) }
    }.toString()
