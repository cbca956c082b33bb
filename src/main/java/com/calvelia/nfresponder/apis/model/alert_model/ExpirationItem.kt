/*
 * Pairs an incident's details with the event the query task chose to report for it.
 */
package com.calvelia.nfresponder.apis.model.alert_model

import app.mission.CurrentDetails

data class ExpirationItem(val incident : CurrentDetails, val event : IncidentExpirationManager.Event)
