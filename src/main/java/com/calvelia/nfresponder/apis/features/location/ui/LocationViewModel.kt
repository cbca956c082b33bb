/*
 * Holds the location screen's two observable values and the calls that change them; writing either
 * MutableState makes Compose redraw the text that reads it.
 */
package com.calvelia.nfresponder.apis.features.location.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import app.location.api.LocationRepository

class LocationViewModel (
    private val locationApiDataSource: LocationRepository
) : ViewModel(){

    val location: MutableState<String> =  mutableStateOf("")
    val allowed: MutableState<Boolean> = mutableStateOf(false)

    fun checkAllowed( getContext: () -> Context,  disregardLocationPolicy: Boolean = false) : Boolean {
        // The result of IncommunicadoManager.isIncommunicado is both stored in allowed and
        // returned.
        val allowedBool = IncommunicadoManager.isIncommunicado(getContext())
        if ( allowedBool ){
            allowed.value = true
            return true
        } else {
            allowed.value = false
            return false
        }
    }

    fun useNewLocation() {
        // Always writes the same fixed string, so calls after the first leave the shown text
        // unchanged.
        location.value = "New Location"
    }
}
