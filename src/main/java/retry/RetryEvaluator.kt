package retry

import aws.smithy.kotlin.runtime.retries.policy.b_2

/**
 * evaluate receives the result as Any, so implementations check its type themselves.
 */
interface RetryEvaluator<R : Any> {
    fun evaluate(result: Any): b_2
}
