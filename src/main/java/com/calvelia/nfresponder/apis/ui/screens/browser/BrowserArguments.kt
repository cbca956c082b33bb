/*
 * Builds browser screen options from a Bundle; a missing bundle or key gives an empty url and
 * allowBackStack true.
 */
package com.calvelia.nfresponder.apis.ui.screens.browser

import android.os.Bundle

class BrowserArguments(val uri: String, val allowBackStack: Boolean) {
    companion object {
        fun fromBundle(bundle : Bundle?) : BrowserArguments {
            return BrowserArguments(
                bundle?.getString("url") ?: "",
                bundle?.getBoolean("allowBackStack", true) ?: true,
            )
        }
    }
}
