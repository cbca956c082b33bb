/*
 * Room database for Team rows in "Team.db", encrypted through SQLCipher. getDatabase lazily builds
 * one shared instance, and getDao gives TeamDao.
 */
package com.pelberen.sdk.services.teamService

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.pelberen.sdk.models.Team
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

@Database(entities = [Team::class], version = 1, exportSchema = false)
@TypeConverters(TeamConverter::class)
abstract class TeamDbHelper : RoomDatabase() {
    abstract fun getDao(): TeamDao

    companion object {
        private var instance: TeamDbHelper? = null

        internal fun getDatabase(context: Context): TeamDbHelper? {
            // Built once; later calls return the cached instance whatever context they pass.
            if (instance == null) {

                val builder = Room.databaseBuilder(context, TeamDbHelper::class.java, "Team.db")
                    .allowMainThreadQueries().fallbackToDestructiveMigration()
                // This passphrase must match the one TeamService.initDatabase uses in
                // encryptDatabase on "Team.db", or the file cannot be opened.
                val pass = EncryptedDatabaseHelper.getPassPhrase(context)
                instance = builder.openHelperFactory(
                    SupportOpenHelperFactory(
                        pass.toByteArray()
                    )
                ).build()
            }
            return instance
        }
    }
}
