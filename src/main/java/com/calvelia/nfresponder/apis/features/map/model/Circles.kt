/*
 * Wraps a mutable list of CircleData that starts empty and that callers fill in place.
 */
package com.calvelia.nfresponder.apis.features.map.model

data class Circles(
    val circles: MutableList<CircleData> = ArrayList(),
)
