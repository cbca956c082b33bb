/*
 * Immutable value holding a client IP address string.
 */
package com.pelberen.sdk.models

data class ClientInfo(val ip:String)
