package network

import android.net.Uri

/** Adds the "Dispatch" segment, scoping an autocomplete query to dispatch recipients. */
fun Uri.Builder.appendDispatchPath(): Uri.Builder = appendPath("Dispatch")

/** Adds the "Search" segment, asking the autocomplete service for a text search. */
fun Uri.Builder.appendSearchPath(): Uri.Builder = appendPath("Search")
