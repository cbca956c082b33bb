/*
 * Carries a transcript result string, which may be null.
 */
package com.pelberen.sdk.models

data class TranscriptResponse(val result: String?)
