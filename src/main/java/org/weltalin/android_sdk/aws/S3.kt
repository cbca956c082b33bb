/*
 * Builds S3 clients that sign requests with temporary credentials from Cognito identity pools. Two
 * environment configs each pair a credentials provider with telemetry and trajectory bucket names.
 * getConf finds a config and getCredentials returns its provider, which a getClient overload turns
 * into a client. Each time the SDK calls resolve on the provider, it fetches fresh credentials
 * through an identity lookup followed by a credential exchange.
 */
package org.weltalin.android_sdk.aws

import aws.smithy.kotlin.runtime.collections.Attributes
import aws.sdk.kotlin.services.s3.S3Client
import aws.sdk.kotlin.services.cognitoidentity.CognitoIdentityClient
import aws.sdk.kotlin.services.cognitoidentity.model.GetCredentialsForIdentityRequest
import aws.sdk.kotlin.services.cognitoidentity.model.GetIdRequest
import aws.smithy.kotlin.runtime.auth.awscredentials.Credentials
import aws.smithy.kotlin.runtime.auth.awscredentials.CredentialsProvider

object S3 {

    private val prodCredentials =
        CognitoCredentialsProvider(identityPoolId = "us-east-1:PROD_IDENTITY_POOL_ID", region = "us-east-1")
    private val testCredentials =
        CognitoCredentialsProvider(identityPoolId = "us-east-1:TEST_IDENTITY_POOL_ID", region = "us-east-1")

    data class EnvConf(val name: String, val creds: CognitoCredentialsProvider,
                       val telemetryBucket: String, val trajectoryBucket: String)
    /**
     * Map keys differ from the name fields: the "prod" entry is named "production", and lookups go
     * by name.
     */
    val confs = mapOf("test" to EnvConf("test", testCredentials,
                                        "example-telemetry-test",
                                        "example-trajectories-test"
    ),
        "prod" to EnvConf("production", prodCredentials,
                          "example-telemetry",
                          "example-trajectories"
        )
    )

    /**
     * Matches on EnvConf.name rather than the map key, so getConf("production") finds the prod
     * config while getConf("prod") or any unknown name returns null.
     */
    fun getConf(env: String) = confs.values.firstOrNull { it.name == env }

    /**
     * Null when no config has that name.
     */
    fun getCredentials(env: String) = getConf(env)?.creds

    suspend fun getClient(region: String = "us-east-1", credentialsProvider: CredentialsProvider): S3Client {
        return S3Client.fromEnvironment {
            this.region = region
            this.credentialsProvider = credentialsProvider
        }
    }

    /**
     * Takes the region from the provider, so S3 and the identity pool use the same region.
     */
    suspend fun getClient(cognitoProvider: CognitoCredentialsProvider): S3Client {
        return S3Client.fromEnvironment {
            this.region = cognitoProvider.region
            this.credentialsProvider = cognitoProvider
        }
    }
    class CognitoCredentialsProvider(private val identityPoolId: String, val region: String) : CredentialsProvider {

        override suspend fun resolve(attributes: Attributes): Credentials {
            // Opens a new Cognito client on every resolve; use closes it once the credentials are
            // returned or an exception is thrown.
            CognitoIdentityClient { this.region = this@CognitoCredentialsProvider.region }.use { cognitoClient ->

            // Get Cognito Identity ID
            val getIdRequest = GetIdRequest {
                this.identityPoolId = this@CognitoCredentialsProvider.identityPoolId
            }

            // Must run first, because the credentials request needs this identity ID.
            val identityId = cognitoClient.getId(getIdRequest).identityId

            // Get temporary credentials for the identity
            val getCredentialsRequest = GetCredentialsForIdentityRequest {
                this.identityId = identityId
            }

            val credentialsResponse = cognitoClient.getCredentialsForIdentity(getCredentialsRequest)
            // The !! calls throw NullPointerException if the response lacks credentials, an access
            // key or a secret key; sessionToken is passed through as-is.
            val credentials = credentialsResponse.credentials!!

            // Convert to SDK credentials provider format
            return Credentials(credentials.accessKeyId!!, credentials.secretKey!!, credentials.sessionToken)
            }
        }
    }
}
