/*
 * Room entity for one almanac location. Times are in milliseconds and coordinates in degrees, as
 * produced by Almanac's parser.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indexes cover the columns used by the DAO's delete queries and the time-range fields.
 */
@Entity(
  tableName = "Almanac",
  indices = [
    (Index(value = ["fromTs"])),
    (Index(value = ["toTs"])),
    (Index(value = ["locationType"]))
  ]
)
/**
 * A sid of 0 is bound as NULL, which makes SQLite assign a new key. Entries that reach storage
 * have lat in -90..90, lon in -180..180 and non-negative times.
 */
data class AlmanacEntry public constructor(
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "sid")
  public val sid: Long,
  @ColumnInfo(name = "almanacId")
  public val almanacId: String,
  @ColumnInfo(name = "fromTs")
  public val fromTs: Long,
  @ColumnInfo(name = "toTs")
  public val toTs: Long,
  @ColumnInfo(name = "lat")
  public val lat: Double,
  @ColumnInfo(name = "lon")
  public val lon: Double,
  @ColumnInfo(name = "notes")
  public val notes: String,
  @ColumnInfo(name = "address")
  public val address: String,
  @ColumnInfo(name = "locationType")
  public val locationType: String,
  @ColumnInfo(name = "name")
  public val name: String,
)
