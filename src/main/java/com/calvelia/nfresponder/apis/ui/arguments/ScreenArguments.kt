/*
 * Typed screen arguments travel through a Bundle as one Serializable value under a shared default
 * key. saveArgsInto stores the instance and returns the same bundle. restoreArgsFrom reads the
 * value back, gives null for a null bundle, and leaves the cast to a subtype to the caller.
 */
package com.calvelia.nfresponder.apis.ui.arguments

import android.os.Bundle
import java.io.Serializable

sealed class ScreenArguments : Serializable {
    fun saveArgsInto(bundle: Bundle, key: String = "ScreenArguments"): Bundle =
        bundle.also { bundle.putSerializable(key, this) };

    companion object {
        fun restoreArgsFrom(bundle: Bundle?, key: String = "ScreenArguments"): Serializable? =
            bundle?.getSerializable(key);
    }

    data class ResponderIncident(
        val incidentId: Long,
        val channelType: String,
    ) : ScreenArguments()

    data class AssetSearch(
        val searchString: String
    ): ScreenArguments()

    data class QrCodeSearch(
        val searchString: String
    ): ScreenArguments()
}
