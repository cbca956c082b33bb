/*
 * Holds one shared typed attribute key, named AwsRegion, for a region string.
 */
package config

import aws.smithy.kotlin.runtime.collections.AttributeKey

object AwsConfigKeys {
    private val awsRegionKey: AttributeKey<String> = AttributeKey("AwsRegion")

    fun getAwsRegionKey(): AttributeKey<String> = awsRegionKey
}
