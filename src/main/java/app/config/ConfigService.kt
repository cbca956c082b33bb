/*
 * Loads configuration asynchronously, reporting success or failure as a Kotlin Result.
 */
package app.config

import kotlin.Result

interface ConfigService {
    suspend fun fetchConfig(): Result<ConfigDto>
}
