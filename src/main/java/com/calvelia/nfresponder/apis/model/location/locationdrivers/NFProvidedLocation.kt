/*
 * A Location subclass with an isReal flag, false by default; withReal sets it and returns the same
 * instance for chaining.
 */
package com.calvelia.nfresponder.apis.model.location.locationdrivers

import android.location.Location

open class NFProvidedLocation : Location {
    open var isReal = false
        protected set

    constructor(l: Location) : super(l)

    fun withReal(real: Boolean) = apply { isReal = real }

    constructor(provider: String) : super(provider)
}
