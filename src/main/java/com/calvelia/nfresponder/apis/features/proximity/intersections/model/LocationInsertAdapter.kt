package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.EntityInsertAdapter
import l6.d_2

/**
 * Insert statement for Locations, binding LocationEntry fields in column order.
 */
public class LocationInsertAdapter : EntityInsertAdapter<LocationEntry>() {
    /**
     * nullif maps a locationId of 0 to NULL. A duplicate non-zero id makes INSERT OR ABORT fail
     * the statement.
     */
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `Locations` (`id`,`ts`,`lat`,`lon`,`provider`,`accuracy`,`outsidePerimeter`,`stateColour`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: d_2, entity: LocationEntry) {
        statement.s(1, entity.locationId)
        statement.s(2, entity.timestamp)
        statement.m(3, entity.latitude)
        statement.m(4, entity.longitude)
        statement.h0(5, entity.provider)
        // Widened to double for storage. Readers narrow it back to Float.
        statement.m(6, entity.accuracy.toDouble())
        // Stored as 1 or 0. Readers treat any non-zero value as true.
        statement.s(7, if (entity.outsidePerimeter) 1L else 0L)
        statement.s(8, entity.stateColour.toLong())
    }
}
