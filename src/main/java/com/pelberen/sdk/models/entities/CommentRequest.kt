/*
 * Wraps a single non-null comment string.
 */
package com.pelberen.sdk.models.entities

data class CommentRequest(val comment: String)
