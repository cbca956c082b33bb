/*
 * Holds one nullable visibility flag for each map item category, all true by default and settable
 * in place.
 */
package com.calvelia.nfresponder.apis.features.map.model

data class Filters(
    var showIncidents: Boolean? = true,
    var showResponder: Boolean? = true,
    var showUsers: Boolean? = true,
    var showUnits: Boolean? = true,
    var showAssets: Boolean? = true,
    var showPois: Boolean? = true
)
