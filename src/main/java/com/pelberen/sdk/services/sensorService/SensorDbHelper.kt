/*
 * Room database for Sensor rows, kept in "Sensor.db" and opened through an SQLCipher open-helper
 * factory whose key is the passphrase from EncryptedDatabaseHelper. getDatabase lazily builds one
 * shared instance, and getSensorDao exposes its data-access object.
 */
package com.pelberen.sdk.services.sensorService

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelberen.sdk.services.chatService.EncryptedDatabaseHelper
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import com.pelberen.sdk.models.Sensor
import sensor.SensorStore

@Database(entities = [Sensor::class], version = 1, exportSchema = false)
abstract class SensorDbHelper : RoomDatabase() {
    companion object {
        private var instance: SensorDbHelper? = null

        fun getDatabase(context: Context): SensorDbHelper? {
            // Built only on the first call; later calls ignore their context and return the same
            // object.
            if (instance == null) {
                // Queries may run on the main thread, and a version change with no migration drops
                // and recreates the tables.
                val builder = Room.databaseBuilder(context, SensorDbHelper::class.java, "Sensor.db")
                    .allowMainThreadQueries().fallbackToDestructiveMigration()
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

    abstract fun getSensorDao(): SensorStore
}
