/*
 * Immutable data class that groups an integer code, a tag and a request id.
 */
package pendingintent

data class PendingIntentHolder(val code: Int,val tag: String, val requestId: Int)
