/*
 * Supplies Room with the INSERT statement and bindings for one LocationSentEntry in the
 * LocationSending table, with an id of 0 turned into NULL so the database assigns it.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LocationSentInsertAdapter : EntityInsertAdapter<LocationSentEntry>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `LocationSending` (`id`,`ts`,`firstLocationTs`,`quantity`,`success`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LocationSentEntry) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindLong(3, entity.firstLocationTs)
        statement.bindLong(4, entity.quantity.toLong())
        // success is stored as 1 or 0.
        statement.bindLong(5, if (entity.success) 1L else 0L)
    }
}
