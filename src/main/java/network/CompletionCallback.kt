/*
 * Callback with one hook, taking and returning nothing, called when work completes.
 */
package network

interface CompletionCallback {
    fun onComplete()
}
