package app.policy2

import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import kotlinx.coroutines.flow.Flow

/**
 * get() returns a nullable policy, so callers must handle the absent case.
 */
interface PolicyRepository {
	fun policies(): Flow<List<AppStatePolicy>>

	/**
	 * Change the state of the application
	 */
	fun applyState(state: AppState)

	fun reset()

	/**
	 * Sync or forces a full sync operation
	 */
	fun sync(force: Boolean = false)

	fun get(): AppStatePolicy?
}
