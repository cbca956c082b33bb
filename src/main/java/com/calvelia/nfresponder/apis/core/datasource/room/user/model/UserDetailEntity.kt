/*
 * Holds one user's profile, organization, unit, push-to-talk credentials, policy, and last and
 * primary locations as flat columns of one Room table row. Nullable properties may be stored as
 * null, while every other column needs a value on insert.
 */
package com.calvelia.nfresponder.apis.core.datasource.room.user.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at its default of 0 lets Room assign a new key on insert, since autoGenerate treats 0
 * as unset.
 */
@Entity(tableName = "user_details_item")
data class UserDetailEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val isPttActiveUser: Boolean,
    val mobilityId: Long,
    val mobility: Long,
    val availabilityId: Int,
    val firstName: String,
    val lastName: String,
    val userName: String,
    val pictureUrl: String,
    val userId: Long,
    val orgId: Long,
    val organizationName: String,
    val isUserInSos: Boolean,
    val token: String,
    val shift: String,
    val unitId: Long,
    val unitName: String,
    val unitTypeIconCodeId: Int,
    val unitTypeIconUrl: String,
    val unitUserId: Long,
    val locationLongitude: Double,
    val locationLatitude: Double,
    val lastLocationDateTime: String,
    val profileName: String,
    val pttPassword: String?,
    val pttUserId: String?,
    val pttUserEmail: String?,
    val userPolicyId: String?,
    val email: String?,
    val profileId: Int,
    val primaryAddress: String?,
    val primaryLatitude: Double,
    val primaryLongitude: Double
)
