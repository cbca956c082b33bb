package com.calvelia.nfresponder.apis.firebase

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.coroutines.resumeSafely
import app.net.ApiClient
import app.net.ServerUrlBuilder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.secure.storage.PrefsStore
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import firebase.userupdates.UserUpdateApi
import firebase.userupdates.UserUpdateRequest
import kotlin.coroutines.suspendCoroutine

/**
 * A [CoroutineWorker] that submits FCM token changes to the backend.
 */
class AppFirebaseWorker(private val context: Context, workerParams: WorkerParameters) :
	CoroutineWorker(context, workerParams),
	KoinComponent {

	companion object {
		/**
		 * Built once on first use and shared by every run in the process. The base URL is read at
		 * that moment, so later server URL changes are not picked up.
		 */
		private val apiLazy = lazy { createApi() }

		private fun createApi(): UserUpdateApi {
			val gson = GsonBuilder().setLenient().create()
			return Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gson)).baseUrl("${ServerUrlBuilder().buildEncodedPath()}/").build().create(UserUpdateApi::class.java)
		}

		private fun getApiInstance(): UserUpdateApi = apiLazy.value
	}

	private val gson: Gson by inject()

	/**
	 * Any exception from the call makes WorkManager retry. The new-token flag is cleared only
	 * after the call returns.
	 */
	private suspend fun reportUpdate(userUpdateRequest: UserUpdateRequest): Result {
		try {
			getApiInstance().updateUser(ApiClient.getAuthorization(), ConfigurationStore.getInstance().orgId, userUpdateRequest)
		} catch (e: Exception) {
			return Result.retry()
		}

		// Clear the "new FCM token" flag now that the update has been reported
		PrefsStore(context).put("isNewFcmTokenPreference", false)

		return Result.success()
	}

	override suspend fun doWork(): Result {

		// Get the request body from the input data
		val json: String? = inputData.getString("userUpdateBody")
		val userUpdateRequest: UserUpdateRequest = gson.fromJson(json, UserUpdateRequest::class.java)

		// Get the preferences to check if there is a new token already fetched in preferences
		val newTokenPreference = PrefsStore(context).getBoolean("isNewFcmTokenPreference", false)
		val existingTokenPreference: String? = PrefsStore(context).getString("fcmTokenPreference", null)

		// If a stored token is flagged as new, it is sent without fetching one. This path returns
		// the report's result, or success when no token is stored.
		if (newTokenPreference) {
			if (existingTokenPreference != null) {
				userUpdateRequest.user.fcmToken = existingTokenPreference
				return reportUpdate(userUpdateRequest)
			}
			return Result.success()
		}

		// Suspends until the Firebase token task completes. A null result becomes "", which
		// triggers the retry below.
		val token: String = suspendCoroutine<String?> { source ->
			FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
				if (task.isSuccessful) {
					source.resumeSafely(task.result)
				} else {
					source.resumeSafely(null)
				}
			}
		} ?: ""

		// Retry when no token was received
		if (token.isEmpty()) {
			return Result.retry()
		}

		// FCM token is the same. Re-report to make sure it has been reported.
		if (token == existingTokenPreference) {
			// The token is unchanged, so this report's result decides between success and retry.
			return reportUpdate(userUpdateRequest)
		}

		// Store and send the new token to the backend
		PrefsStore(context).put("fcmTokenPreference", token)
		userUpdateRequest.user.fcmToken = token

		// Report the new token twice
		reportUpdate(userUpdateRequest)

		userUpdateRequest.user.fcmToken = token
		// Only this second report's result decides success or retry.
		return reportUpdate(userUpdateRequest)
	}
}
