/*
 * Declares the Room database and its one DAO accessor; NowForceDatabase_Impl supplies the tables
 * and the DAO.
 */
package com.calvelia.nfresponder.apis.core.datasource.room

import androidx.room.RoomDatabase
import com.calvelia.nfresponder.apis.features.policies.database.dao.AppStatePolicyDao

abstract class NowForceDatabase : RoomDatabase() {
    abstract fun appStatePolicyDao(): AppStatePolicyDao
}
