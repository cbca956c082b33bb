/*
 * Suspending contract for taking and returning retry allowance, optionally keyed by error type.
 */
package app.retry

import aws.smithy.kotlin.runtime.retries.policy.RetryErrorType

interface RetryBudget {
    suspend fun acquire()
    suspend fun release()
    suspend fun acquireFor(reason: RetryErrorType) : RetryBudget
}
