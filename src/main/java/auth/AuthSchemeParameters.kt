/*
 * Holds the operation name used for auth scheme selection, built only through Builder, whose build
 * fails with IllegalArgumentException when operationName is still null.
 */
package auth

internal class AuthSchemeParameters private constructor(builder: Builder) {
    val operationName: String = requireNotNull(builder.operationName) { "operationName is a required auth scheme parameter" }

    class Builder {
        var operationName: kotlin.String? = null

        @PublishedApi
        internal fun build(): AuthSchemeParameters = AuthSchemeParameters(this)
    }

    companion object {}
}
