package errors

import aws.smithy.kotlin.runtime.ServiceException
import aws.smithy.kotlin.runtime.c_2
import va.e_2

/**
 * Only ServiceException is changed; other exceptions pass through untouched.
 */
fun applyErrorDetails(
    exception: Any,
    response: aa.c_2,
    errorDetails: ErrorInfo?,
) {
    if (exception is ServiceException) {
        val attributes = exception.a().c()
        val attrs = c_2
        // A null errorDetails passes null code and message.
        e_2.g(attributes, attrs.a(), errorDetails?.code)
        e_2.g(exception.a().c(), attrs.b(), errorDetails?.message)
        e_2.g(exception.a().c(), attrs.e(), response.d().get("x-amz-request-id"))
        // The response itself is stored after the request id.
        exception.a().c().p(attrs.d(), response)
    }
}
