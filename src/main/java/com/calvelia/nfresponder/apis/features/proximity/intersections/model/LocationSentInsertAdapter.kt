package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.EntityInsertAdapter
import l6.d_2

public class LocationSentInsertAdapter : EntityInsertAdapter<LocationSentEntry>() {
    /**
     * nullif turns an id of 0 into NULL, so new entries can be passed with id 0.
     */
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `LocationSending` (`id`,`ts`,`firstLocationTs`,`quantity`,`success`) VALUES (nullif(?, 0),?,?,?,?)"

    /**
     * Bind positions follow the column list above. success is stored as 1 or 0.
     */
    protected override fun bind(statement: d_2, entity: LocationSentEntry) {
        statement.s(1, entity.id)
        statement.s(2, entity.timestamp)
        statement.s(3, entity.firstLocationTs)
        statement.s(4, entity.quantity.toLong())
        statement.s(5, if (entity.success) 1L else 0L)
    }
}
