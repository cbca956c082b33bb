package com.calvelia.nfresponder.apis.features.updates.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import app.updates.db.UserUpdateDao

@Database(
    entities = [UserUpdates.UserUpdate::class],
    version = 1,
    exportSchema = false
)
public abstract class UserUpdateDatabase : RoomDatabase() {
    public abstract fun userUpdateDao(): UserUpdateDao

    public companion object {
        private fun buildDatabase(context: Context): UserUpdateDatabase {
            return Room.databaseBuilder(context, UserUpdateDatabase::class.java, "user_updates")
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Returns a new instance of the user update database.
         */
        public fun getInstance(context: Context): UserUpdateDatabase {
            // The lock covers only the build, so each call still returns a new database object.
            val instance = synchronized(this) {
                buildDatabase(context)
            }
            // Every call also empties the table in the shared "user_updates" file, so rows added
            // through an earlier instance are gone too.
            instance.userUpdateDao().deleteAll() //Deletes all entries in User Update on instantiation.
            return instance
        }
    }//Companion object
}//UserUpdateDatabase
