/*
 * Declares a suspendable worker that selects a policy by an optional id, returns the last
 * FullPolicy, can be released, and takes Runnable callbacks for start, stop, change, error, sync
 * and update events.
 */
package app.policy2

import app.work.SuspendableWorker
import com.calvelia.nfresponder.apis.features.policies.model.FullPolicy

interface FullPolicyStore : SuspendableWorker {
	fun addOnStartListener(callbackObject: Runnable)

	fun selectPolicy(policyId: String?): Unit
	fun last(): FullPolicy

	fun release()

	fun addOnStopListener(callbackObject: Runnable)

	fun addOnChangeListener(callbackObject: Runnable)

	fun addOnErrorListener(callbackObject: Runnable)

	fun addOnSyncListener(callbackObject: Runnable)

	fun addOnUpdateListener(callbackObject: Runnable)
}
