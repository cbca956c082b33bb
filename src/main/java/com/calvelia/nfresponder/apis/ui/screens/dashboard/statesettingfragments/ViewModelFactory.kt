package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory that creates view models through their no-argument constructor.
 */
class ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Reflection needs a public no-argument constructor; otherwise creation throws.
        return modelClass.newInstance()
    }
}
