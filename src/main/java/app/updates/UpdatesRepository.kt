/*
 * Reads single user updates by id and bulk-inserts lists of them through a UserUpdateDao supplied
 * by Koin injection.
 */
package app.updates

import android.content.Context
import app.updates.db.UserUpdateDao
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UpdatesRepository(private val context: Context) : KoinComponent {

    /**
     * Koin resolves this lazily on first use.
     */
    private val service: UserUpdateDao by inject()

    suspend fun getUpdate(id: Int): UserUpdates.UserUpdate? {
        return service.findById(id)
    }

    suspend fun saveUpdates(userUpdates: List<UserUpdates.UserUpdate>?) {

        // A null or empty list returns without calling insertAll.
        userUpdates
            ?.takeIf { it.isNotEmpty() }
            ?.let { service.insertAll(it) }
    }

}
