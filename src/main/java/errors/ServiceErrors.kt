/*
 * Copies an error's code and message, plus the response's request id, into a ServiceException's
 * error metadata, and stores the raw response there too. Any other exception type is left
 * untouched. Null values are skipped, so existing entries stay, while the protocol response is
 * always set.
 */
@file:OptIn(aws.smithy.kotlin.runtime.InternalApi::class)

package errors

import aws.smithy.kotlin.runtime.ServiceException
import aws.smithy.kotlin.runtime.ServiceErrorMetadata
import aws.smithy.kotlin.runtime.collections.setIfValueNotNull
import aws.smithy.kotlin.runtime.http.response.HttpResponse

fun applyErrorDetails(
    exception: Any,
    response: HttpResponse,
    errorDetails: ErrorInfo?,
) {
    if (exception is ServiceException) {
        val attributes = exception.sdkErrorMetadata.attributes
        val attrs = ServiceErrorMetadata
        attributes.setIfValueNotNull(attrs.ErrorCode, errorDetails?.code)
        exception.sdkErrorMetadata.attributes.setIfValueNotNull(attrs.ErrorMessage, errorDetails?.message)
        // The request id comes from the x-amz-request-id header, not from ErrorDetails.requestId.
        exception.sdkErrorMetadata.attributes.setIfValueNotNull(attrs.RequestId, response.headers.get("x-amz-request-id"))
        exception.sdkErrorMetadata.attributes[attrs.ProtocolResponse] = response
    }
}
