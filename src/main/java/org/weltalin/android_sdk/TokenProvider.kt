/*
 * Source of auth tokens; the wrapper keeps only the access field.
 */
package org.weltalin.android_sdk

interface TokenProvider {
    suspend fun getToken(): AuthToken
}
