/*
 * Holds a result of type T together with an isReset flag.
 */
package org.weltalin.android_sdk.util

class ResultOrTimeoutReset<T>(val isReset: Boolean, val result: T)
