package com.pelberen.sdk.models.interactionData

/**
 * A text in several languages, keyed by language code (e.g. "en"), as the server sends it.
 */
class LocalizedText : HashMap<String, String>()
