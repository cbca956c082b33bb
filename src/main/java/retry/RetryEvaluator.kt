/*
 * Maps a result of any type to a retry directive.
 */
package retry

import aws.smithy.kotlin.runtime.retries.policy.RetryDirective

interface RetryEvaluator<R : Any> {
    fun evaluate(result: Any): RetryDirective
}
