/*
 * Runtime exception with the fixed message "HTTP Unauthorized", visible only inside this module.
 */
package org.weltalin.android_sdk.rest_api

internal class HttpUnauthorizedException : RuntimeException("HTTP Unauthorized")
