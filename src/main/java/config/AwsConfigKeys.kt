package config

import va.a_2

/**
 * Holds one shared key instance named "AwsRegion".
 */
object AwsConfigKeys {
    private val awsRegionKey: a_2<String> = a_2("AwsRegion")

    /**
     * Returns the same instance on every call.
     */
    fun getAwsRegionKey(): a_2<String> = awsRegionKey
}
