package api

/**
 * Retrofit endpoints of the live chat server, built by ServiceProvider from DataModule's client.
 * No endpoint is declared yet, as no caller uses one.
 */
interface ApiService
