/*
 * Caches one access token from the provider and fetches a new one only when none is cached.
 */
package org.weltalin.android_sdk

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TokenProviderWrapper(private val provider: TokenProvider) {
    @Volatile
    private var token: String? = null
    private val lock = Mutex() // for synchronization during suspended operations
    private suspend fun fetchNewToken(): String {
        return provider.getToken().access
    }

    /**
     * The next getToken then goes through refreshToken and fetches a new token.
     */
    fun clearToken() {
        token = null
    }

    suspend fun getToken() : String {
        return token ?: refreshToken()
    }

    suspend fun refreshToken(): String {
        lock.withLock {
            // Checking token again inside the lock lets concurrent callers share one fetch instead
            // of each calling the provider.
            return token ?: fetchNewToken().also { token = it }
        }
    }
}
