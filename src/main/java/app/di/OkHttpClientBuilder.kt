package app.di

import okhttp3.OkHttpClient

/**
 * Hands out a new builder with the app's shared HTTP settings (see buildHttpClient), for clients
 * that add their own interceptors.
 */
object OkHttpClientBuilder {
    fun newBuilder(): OkHttpClient.Builder = buildHttpClient()
}
