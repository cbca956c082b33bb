/*
 * Supplies Room with the INSERT statement and per-field bindings that write one LocationEntry into
 * the Locations table.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LocationInsertAdapter : EntityInsertAdapter<LocationEntry>() {
    /**
     * nullif turns a locationId of 0 into NULL so the database assigns the id; any other id is
     * written as given, and OR ABORT makes a constraint clash fail the statement.
     */
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `Locations` (`id`,`ts`,`lat`,`lon`,`provider`,`accuracy`,`outsidePerimeter`,`stateColour`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LocationEntry) {
        statement.bindLong(1, entity.locationId)
        statement.bindLong(2, entity.timestamp)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        statement.bindText(5, entity.provider)
        statement.bindDouble(6, entity.accuracy.toDouble())
        statement.bindLong(7, if (entity.outsidePerimeter) 1L else 0L)
        statement.bindLong(8, entity.stateColour.toLong())
    }
}
