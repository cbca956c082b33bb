/*
 * Adds the value to the queue, returning true only while the queue's size stays under size.
 */
package org.weltalin.android_sdk.util

import java.util.concurrent.ConcurrentLinkedQueue

suspend fun <T> addAndCheck(chunk: ConcurrentLinkedQueue<T>, size: Int, value: T) = chunk.add(value) && chunk.size < size
