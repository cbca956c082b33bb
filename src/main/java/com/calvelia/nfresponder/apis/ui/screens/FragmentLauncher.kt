/*
 * Declares a single callback for reporting a fragment interaction, keyed by a type string.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.os.Bundle
import androidx.fragment.app.Fragment

interface FragmentLauncher {

    fun onFragmentInteraction(fragment: Fragment, type: String, arguments: Bundle?)
}
