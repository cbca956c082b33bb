/*
 * An Int property delegate that acts only when the count crosses zero. For example, 0→1 shows the
 * login overlay, 1→2 does nothing, and 2→0 dismisses it.
 */
package com.calvelia.nfresponder.apis.ui.screens

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class ZeroCrossingObserver(initialValue: Int, private val activity: LoginActivity): ObservableProperty<Int>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Int,
        newValue: Int
    ){
            if(oldValue==0 &&
                newValue>0 // count left zero
            )activity.showLoginOverlayView()
            else if(oldValue>0 &&
                newValue==0 // count dropped back to zero
            )activity.dismissLoginOverlayView()
        }
}
