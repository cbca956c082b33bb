package com.calvelia.nfresponder.apis.ui.screens

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class CounterSyncObserver(
    initialValue: Int,
    private val overlayHandler: LoginActivity.OverlayHandler
): ObservableProperty<Int>(initialValue) {
    // mirrors each change of this counter onto the overlay reference count.
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Int,
        newValue: Int,
    ){
            // Each change moves the shared count by exactly one whatever its size, so 0 to 3 adds
            // only 1. Equal values change nothing.
            if(newValue<oldValue) // counter decreased
                overlayHandler.decrement()
            else if(newValue>oldValue) // counter increased
                overlayHandler.increment()
    }
}
