/*
 * Base lookup fragment that carries the argument getters and saves its arguments bundle under
 * "Arguments" in its instance state.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui

import android.os.Bundle
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment

open class AssetLookupOneTabFragment : CustomArgsFragment(), AssetLookupArguments {

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle("Arguments", arguments)
    }
}
