/*
 * Extends the base push data with four mission fields and keeps them in step with a Bundle.
 * toBundle lets the base class write first and then adds these fields. fromBundle lets the base
 * class read first, then fills these fields in place and returns this. The keys must match between
 * the two methods.
 */
package com.calvelia.nfresponder.apis.model.pushnotifications

import android.os.Bundle

/**
 * PNData subclass that also holds mission-scoped fields (title, description,
 * location, last comment), parsed from push notification bundles.
 *
 * Provides field accessors, Bundle serialization/deserialization, and a
 * multi-line debug string for inspecting raw push data.
 */
class IncidentPushData(pnData: PNData) : PNData(pnData, pnData.pushSupport) {

    var locationDisplayedName = ""
    var lastEventComment: String = ""
    var missionTitle: String? = null
    var description: String? = null

    /**
     * A null title or description is left out of the Bundle, while the two other fields are always
     * written.
     */
    override fun toBundle(): Bundle {
        val bundle = super.toBundle()
        bundle.putString("locationDisplayedName", locationDisplayedName)
        bundle.putString("lastEventComment", lastEventComment)
        missionTitle?.let { bundle.putString("missionTitle", it) }
        description?.let { bundle.putString("description", it) }
        return bundle
    }

    override fun fromBundle(bundle: Bundle): IncidentPushData {
        super.fromBundle(bundle)
        locationDisplayedName = bundle.getString("locationDisplayedName", "")
        lastEventComment = bundle.getString("lastEventComment", "")
        // Absent keys read back as "", so a title or description that was null before toBundle
        // comes back as "" rather than null.
        missionTitle = bundle.getString("missionTitle", "")
        description = bundle.getString("description", "")
        return this
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(super.toString())
        sb.append(
            " \nlocationDisplayedName=" + locationDisplayedName
                    + "; \nlastEventComment=" + lastEventComment
                    + "; \nincidentKindName=" + missionTitle
                    + "; \ndescription=" + description
        )
        return sb.toString()
    }

    companion object
}
