/*
 * A nullable code and message pair that applyErrorDetails copies into exception metadata.
 */
package errors

interface ErrorInfo {
    val code: String?
    val message: String?
}
