/*
 * Lazily builds one Room LocationsDatabase file named Locations.db, shared through the companion
 * by every provider instance.
 */
package intersections

import android.content.Context
import androidx.room.Room
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationsDatabase

// Simple thread-safe singleton provider for LocationsDatabase
class LocationsDatabaseProvider {
  @Synchronized
  fun getDatabase(context: Context): LocationsDatabase {
    // Locking on the companion guards the shared instance across provider objects, because
    // @Synchronized only locks this one.
    return synchronized(Companion) {
      instance ?: Room.databaseBuilder(
      context.applicationContext,
      LocationsDatabase::class.java,
      "Locations.db"
    )
      .fallbackToDestructiveMigration()
      .build()
      .also { instance = it }
    }
  }

  companion object {
    private var instance: LocationsDatabase? = null
  }
}
