/*
 * Declares capability bit flags and ORs a fixed subset into one mask, which callers test flag by
 * flag or send whole to the backend.
 */
package com.calvelia.nfresponder.apis.model.configuration

object AppCapabilities
{
    enum class Capabilities(val maskVal: Int)
    {
        SupportUserWaitingTimeIsOver(1),
        SupportServerSosOnSlaIsOver(2),
        SupportActiveReporterDashboard(4),
        SupportPushForAssignUnassignUnit(8),
        SupportQuotas(32),
        SupportPushV2(128);
    }

    private fun maskOf(vararg capabilities: Capabilities): Int
    {
        return capabilities.fold(0) { mask, capability -> mask or capability.maskVal }
    }

    // The mask is 1|8|32|2|128 = 171; SupportActiveReporterDashboard (4) is left out, so
    // hasCapability returns false for it.
    private val supportedCapabilities = maskOf(
        Capabilities.SupportUserWaitingTimeIsOver,
        Capabilities.SupportPushForAssignUnassignUnit,
        Capabilities.SupportQuotas,
        Capabilities.SupportServerSosOnSlaIsOver,
        Capabilities.SupportPushV2
    )

    fun hasCapability(capability: Capabilities): Boolean
    {
        // Each flag is a single distinct bit, so a nonzero AND means exactly that bit is set.
        return (supportedCapabilities and capability.maskVal) != 0
    }

    fun getSupportedCapabilities(): Int
    {
        return supportedCapabilities
    }
}
