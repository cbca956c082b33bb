/*
 * A concurrent linked queue that also holds a trim threshold, a trim size and a multiset buffer;
 * its size reads the base queue's count through count().
 */
package com.calvelia.nfresponder.apis.utils.collectionsutils

import app.concurrent.ConcurrentMultiset

import java.util.concurrent.ConcurrentLinkedQueue

class AggregatorQueue<T : Any>(
    private val thresholdSec: Int,
    private val trimToSize: Int
) : ConcurrentLinkedQueue<T>() {

    private var lastTrimTime: Long = -1
    private val buffer: ConcurrentMultiset<T> = ConcurrentMultiset()
    fun count(): Int = super.size
    override val size: Int
        get() = count()
}
