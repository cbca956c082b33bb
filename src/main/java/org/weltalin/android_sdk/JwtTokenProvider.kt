/*
 * Fetches an auth token by posting the API key and device id as a form to the target's login
 * endpoint and decoding the JSON reply into an AuthToken.
 */
package org.weltalin.android_sdk

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.submitForm
import io.ktor.http.ParametersBuilder
import io.ktor.serialization.kotlinx.json.json
import org.weltalin.android_sdk.db.KeyInfo

class JwtTokenProvider(
    private val target: String,
    private val apiKey: String,
    private val deviceId: String
): TokenProvider {
    /**
     * Builds the provider from a stored KeyInfo's auth target, API key and device id.
     */
    constructor(ki: KeyInfo): this(ki.authTarget, ki.apiKey, ki.deviceId)

    override suspend fun getToken(): AuthToken {
        // A new client is built on each call, and the use block closes it once the form is
        // submitted.
        val client = HttpClient(Android) {
                install(ContentNegotiation) {
                    json()
                }
            }

        val parameters = ParametersBuilder()
            .apply {
                append("api_key", apiKey)
                append("device_id", deviceId)
            }
            .build()


        val response = client.use {
            it.submitForm(
                url = "$target/auth/login",
                formParameters = parameters
            )
        }
        return response.call.body<AuthToken>()
    }
}
