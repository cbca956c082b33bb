/*
 * Registers circular geofences with the platform geofencing client and decodes the intents it
 * later delivers back into per-fence crossing indications. A GeoFenceSpec describes one fence;
 * addGeofence turns its events into a transition bitmask and an optional loitering delay, checks
 * fine-location permission, and suspends until registration succeeds or fails. Crossings reach
 * ShellService through a foreground-service PendingIntent, and getCrossings turns that intent into
 * indications keyed by the same request id. removeGeofences drops fences by those ids.
 */
package com.calvelia.nfresponder.apis.features.geofence.util

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.time.days
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.belrorix.apis.intersections.common.Dt
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import java.io.Serializable
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GeoFenceEngine(aContext: Context) {
	private val client: GeofencingClient = LocationServices.getGeofencingClient(aContext)
	private val context = aContext.applicationContext

	/**
	 * The request code is the sum of the character codes: "GEOFENCE" sums to 572, so suffix "A"
	 * gives 637. FLAG_MUTABLE lets the system attach the geofencing event extras, and
	 * FLAG_UPDATE_CURRENT refreshes a matching existing intent rather than creating another.
	 */
	private fun pendingIntent(suffix: String): PendingIntent {
		// request code is derived from the fence id so each fence gets its own PendingIntent
		return PendingIntent.getForegroundService(
			context,
			"GEOFENCE${suffix}".sumOf { it.code },
			ShellService.createIntent(context).setAction(GEO_FENCE_CROSSING_ACTION),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
	}

	/**
	 * maskId holds the platform transition constant, and addGeofence sums these into one bitmask:
	 * Entrance plus Leaving gives 1 + 2 = 3.
	 */
	sealed class GeoFenceEvent(val maskId: Int) : Serializable {
		object Entrance : GeoFenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER)
		object Leaving : GeoFenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT)

		class DwellingFor(val duration: Dt) : GeoFenceEvent(Geofence.GEOFENCE_TRANSITION_DWELL)
	}

	/**
	 * Two indications are equal only when both the concrete subclass and the id match, so
	 * Entered("a") is not equal to Exited("a").
	 */
	sealed class CrossingIndication(val id: String) {
		class Entered(id: String): CrossingIndication(id)
		class Dwelled(id: String): CrossingIndication(id)
		class Exited(id: String): CrossingIndication(id)
		class Unrecognised(id: String): CrossingIndication(id)

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is CrossingIndication) return false
			if (javaClass != other.javaClass) return false

			if (id != other.id) return false

			return true
		}

		override fun hashCode(): Int {
			return id.hashCode()
		}

		override fun toString(): String {
			return "CrossingIndication::${javaClass.simpleName}(id=$id)"
		}
	}

	class GeoFenceSpec(
		val name: String,
		val lat: Double,
		val lon: Double,
		val radius: Float,
		val isPrimary: Boolean,
		val polygonId: Int?,
		val events: List<GeoFenceEvent>,
		val expirationDuration: Dt = 14.days,
	) : Serializable{
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is GeoFenceSpec) return false

			if (name != other.name) return false
			// compareTo treats NaN as equal to itself and 0.0 as different from -0.0, matching how
			// hashCode treats them.
			if (lat.compareTo(other.lat) != 0) return false
			if (lon.compareTo(other.lon) != 0) return false
			if (radius.compareTo(other.radius) != 0) return false
			if (isPrimary != other.isPrimary) return false
			if (polygonId != other.polygonId) return false
			if (events != other.events) return false
			if (expirationDuration != other.expirationDuration) return false

			return true
		}

		override fun hashCode(): Int {
			var result = name.hashCode()
			result = 31 * result + lat.hashCode()
			result = 31 * result + lon.hashCode()
			result = 31 * result + radius.hashCode()
			result = 31 * result + isPrimary.hashCode()
			result = 31 * result + (polygonId?.hashCode() ?: 0)
			result = 31 * result + events.hashCode()
			result = 31 * result + expirationDuration.hashCode()
			return result
		}

		override fun toString(): String {
			return "GeoFenceSpec(name=$name, lat=$lat, lon=$lon, radius=$radius, isPrimary=$isPrimary, polygonId=$polygonId, events=$events, expirationDuration=$expirationDuration)"
		}
	}

	/**
	 * Returns the fence's request id on success, or "-1" when permission is missing or
	 * registration fails.
	 */
	suspend fun addGeofence(uniqueId: String, spec: GeoFenceSpec): String {
		val geofence = Geofence.Builder()
			.setRequestId(uniqueId)
			.setCircularRegion(spec.lat, spec.lon, spec.radius)
			.setExpirationDuration(spec.expirationDuration.toMillis())
			.setTransitionTypes(spec.events.sumOf { it.maskId })
			.apply {
				// Only the first DwellingFor supplies the loitering delay, and a delay above
				// Int.MAX_VALUE milliseconds wraps when converted with toInt.
				spec.events.filterIsInstance<GeoFenceEvent.DwellingFor>().firstOrNull()?.also { dwell ->
					setLoiteringDelay(dwell.duration.toMillis().toInt())
				}
			}
			.build()

		// The initial trigger reuses the transition mask, so a device already inside the fence at
		// registration fires enter or dwell right away if those events are requested.
		val geofencingRequest = GeofencingRequest.Builder()
			.setInitialTrigger(spec.events.sumOf { it.maskId })
			.addGeofence(geofence)
			.build()

		return if (
			ContextCompat.checkSelfPermission(
				this.context,
				Manifest.permission.ACCESS_FINE_LOCATION
			) == PackageManager.PERMISSION_GRANTED
		) {
			val foregroundIntent = pendingIntent(uniqueId)
			// The continuation resumes exactly once, from whichever listener the task calls. It is
			// not cancellable, so cancelling the caller does not stop the wait.
			suspendCoroutine { continuation ->
				client.addGeofences(geofencingRequest, foregroundIntent).apply {
					addOnSuccessListener { continuation.resume(geofence.requestId) }
					// The failure path resumes with "-1", the same value returned when nothing
					// is registered for lack of permission.
					addOnFailureListener { continuation.resume("-1") }
				}
			}
		} else "-1"
	}

	fun removeGeofences(allUniqueIds: List<String>) {
		// An empty list is skipped rather than sent to the client.
		if (allUniqueIds.isNotEmpty()) {
			client.removeGeofences(allUniqueIds)
		}
	}

	fun getCrossings(intent: Intent): List<CrossingIndication> {
		// Returns null when the intent carries no geofencing event.
		val fences = GeofencingEvent.fromIntent(intent)
		return when {
			fences == null -> emptyList()
			fences.hasError() -> emptyList()
			// Every fence in one event shares a single transition, so all resulting indications
			// are of the same subclass.
			fences.triggeringGeofences != null -> fences.triggeringGeofences!!.filterNotNull().map {
				when (fences.geofenceTransition) {
					Geofence.GEOFENCE_TRANSITION_ENTER -> CrossingIndication.Entered(it.requestId)
					Geofence.GEOFENCE_TRANSITION_DWELL -> CrossingIndication.Dwelled(it.requestId)
					Geofence.GEOFENCE_TRANSITION_EXIT -> CrossingIndication.Exited(it.requestId)
					else -> CrossingIndication.Unrecognised(it.requestId)
				}
			}

			else -> emptyList()
		}
	}

	companion object {
		/**
		 * Set as the intent action so intents from geofence crossings can be recognised when
		 * ShellService receives them.
		 */
		private const val GEO_FENCE_CROSSING_ACTION = "com.calvelia.nfresponder.apis.GEO_FENCE_CROSSING"
	}
}
