/*
 * Concurrent deque whose overridable suspend put and puts append to its tail by default.
 */
package org.weltalin.android_sdk

import java.util.concurrent.ConcurrentLinkedDeque

open class SL<T> : ConcurrentLinkedDeque<T>() {
  override val size: Int get() = super.size
  open suspend fun put(element: T): Boolean = add(element)
  open suspend fun puts(elements: Collection<T>): Boolean = addAll(elements)
}
