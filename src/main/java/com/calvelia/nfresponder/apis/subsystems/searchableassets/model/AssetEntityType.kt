/*
 * Maps integer entity type codes to enum constants, each paired with a string resource id for
 * display; the codes skip 7 through 10.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.model

import com.calvelia.nfresponder.apis.R

enum class AssetEntityType(val value: Int, val stringRes: Int) {

    None(0, R.string.undefined),
    Poi(1, R.string.poi),
    Polygon(2, R.string.polygon),
    IncidentType(3, R.string.incidentType),
    IncidentSosUser(4, R.string.incidentSosUser),
    Dispatcher(5, R.string.dispatcher),
    IncidentCaller(6, R.string.incidentCaller),
    NearBy(11, R.string.nearBy),
    SosDepartment(12, R.string.sosDepartment),
    Incident(13, R.string.incident),
    NearIncident(14, R.string.nearIncident),
    Phone(15, R.string.phone),
    Person(16, R.string.person),
    Address(17, R.string.address),
    Report(18, R.string.report),
    Generic(19, R.string.generic),
    Email(20, R.string.email);

    companion object {
        /**
         * Returns the constant whose value equals the code; a null or unmatched code, such as 7,
         * falls back to None, so callers never get null.
         */
        fun fromValue(value: Int?): AssetEntityType =
            values().firstOrNull { value == it.value } ?: None
    }

}
