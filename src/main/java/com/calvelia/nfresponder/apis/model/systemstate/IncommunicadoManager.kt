/*
 * Decides whether routine communication is allowed by combining a permission profile check with a
 * set of exceptional reasons kept on one shared instance. isIncommunicado is true when the profile
 * allows routine communication or any reason is set, and false otherwise or on any exception.
 * setExceptionalState and clearState change that shared set. refreshAllowCommunicationOnRoutine
 * and clearState keep the stored AllowCommunicationOnRoutine preference in step with the profile.
 */
package com.calvelia.nfresponder.apis.model.systemstate

import android.content.Context
import app.secure.storage.PreferenceStore
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import java.util.EnumSet

class IncommunicadoManager {

    /**
     * Changed in place through the companion's shared instance; the private setter only stops the
     * set from being replaced.
     */
    var exceptionalReasons: EnumSet<ExceptionalReasons> =
        EnumSet.noneOf(
            ExceptionalReasons::class.java
        )
        private set

    enum class ExceptionalReasons {
        SOS,
        BOOT
    }

    companion object {
        private val instance: IncommunicadoManager = IncommunicadoManager()

        fun isIncommunicado(context: Context): Boolean {
            try {
                // Example: a profile that denies with no reason set gives false, and a profile
                // that denies with SOS set gives true.
                if (!isUserAllowedRoutine(context) && !hasExceptionalReasons()) return false
            } catch (e: Exception) {
                return false
            }
            return true
        }

        fun isUserAllowedRoutine(context: Context?): Boolean {
            try {
                // A null context throws at the non-null assertion and is caught, giving false.
                return PermissionProfileResolver().allowCommunicationOnRoutine(context!!)
            } catch (e: Exception) {
                return false
            }
        }

        val isConfigurationValid: Boolean
            get() {
                val cm = ConfigurationStore.getInstance()
                return (cm.userDetails.isValid && cm.orgConfigs.isValid && cm.generalCfg.isValid
                        && cm.getLocationPolicy().isValid())
            }

        private fun hasExceptionalReasons(): Boolean {
            return !instance.exceptionalReasons
                .isEmpty()
        }

        fun setExceptionalState(exceptionalCause: ExceptionalReasons, inExceptionalState: Boolean): IncommunicadoManager {
            if (inExceptionalState) instance.exceptionalReasons.add(exceptionalCause)
            else instance.exceptionalReasons
                .remove(exceptionalCause)

            return instance
        }

        fun refreshAllowCommunicationOnRoutine(context: Context): IncommunicadoManager {
            // Only ever turns the stored flag off: an absent key counts as true and is written as
            // false when the profile denies, and a profile that allows never writes true back.
            if (!isUserAllowedRoutine(context) && PreferenceStore.getBoolean(
                    context,
                    "AllowCommunicationOnRoutine",
                    true
                )
            ) {
                PreferenceStore.putBoolean(
                    context,
                    "AllowCommunicationOnRoutine",
                    false
                )
            }
            return instance
        }

        fun clearState(context: Context): IncommunicadoManager {
            PreferenceStore.removeKey(context, "AllowCommunicationOnRoutine")
            instance.exceptionalReasons.clear()
            return instance
        }
    }
}
