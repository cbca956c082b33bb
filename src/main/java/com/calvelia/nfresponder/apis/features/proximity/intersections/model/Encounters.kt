/*
 * Room entity recording one encounter: the identifier, its timestamp, two coordinate pairs and
 * descriptive text.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key allows one row per identifier and encounterTs pair. The properties almanacId
 * and ts are stored under those column names.
 */
@Entity(
  tableName = "Encounters",
  primaryKeys = ["identifier", "encounterTs"],
)
data class Encounters public constructor(
  @ColumnInfo(name = "identifier")
  public val almanacId: String,
  @ColumnInfo(name = "encounterTs")
  public val ts: Long,
  @ColumnInfo(name = "lat")
  public val lat: Double,
  @ColumnInfo(name = "lon")
  public val lon: Double,
  @ColumnInfo(name = "incidentLat")
  public val incidentLat: Double,
  @ColumnInfo(name = "incidentLon")
  public val incidentLon: Double,
  @ColumnInfo(name = "notes")
  public val notes: String,
  @ColumnInfo(name = "address")
  public val address: String,
)
