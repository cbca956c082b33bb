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

        @Volatile
        private var INSTANCE: UserUpdateDatabase? = null

        /**
         * Returns the shared instance of the user update database.
         */
        public fun getInstance(context: Context): UserUpdateDatabase {
            // The lock covers the build, so every call returns the same database object.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { instance ->
                    // The table in the shared "user_updates" file is emptied once, when the
                    // instance is created.
                    instance.userUpdateDao().deleteAll() //Deletes all entries in User Update on instantiation.
                    INSTANCE = instance
                }
            }
        }
    }//Companion object
}//UserUpdateDatabase
