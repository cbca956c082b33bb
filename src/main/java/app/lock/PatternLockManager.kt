package app.lock

import android.content.Context
import android.util.Base64
import app.secure.storage.PreferenceStore
import app.time2.TimeUtil
import app.util.StringUtils
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.max
import zs.AppVersionInfo

/**
 * Manages the pattern lock: the persisted pattern key and the timer
 * after which access to protected functionality is locked again.
 */
class PatternLockManager private constructor() {
    /** System time when timer to revoke accesses from the pattern lock was started.
     * Value at 0 => was never started.
     * Value greater than current system time => was stopped.
     * Value between 0 and current system time => currently counting.
     */
    private var lockTimerDeadline: Long = 0

    /** Checks whether the timer to revoke access is currently counting */
    private fun isLockTimerElapsed() = lockTimerDeadline in 1..TimeUtil.systemNowMillis()

    /** Returns the timeout configured for the pattern lock in milliseconds, at least 20 seconds */
    private fun getLockTimeoutMillis(): Long =
        max(
            20 * 1000L,
            (StringUtils.parseLongOr(
                ConfigurationStore.getInstance().orgConfigs.get(169),
                0
            ) * 60 * 1000)
        )

    companion object {
        private val lazyInstance = lazy { PatternLockManager() }

        fun getInstance(): PatternLockManager = lazyInstance.value
    }

    private fun isPatternRevisionCurrent(ctx: Context) =
        PreferenceStore.getInt(ctx, "LockPatternLogicRevision", -1) == 2

    /**
     * Starts timer by which access to the pattern lock will be revoked based on the configured timeout.
     * This is done by persisting the current system time.
     * Timer will not be started and previous timer will not be overwritten if [isLockTimerElapsed] returns true.
     */
    fun startLockTimer(ctx: Context) {
        // If already locked or the timer is already counting, don't do anything
        if (isLocked(ctx) || isLockTimerElapsed()) {
            return
        }

        // If the current user permission profile does not require locking with a pattern and/or passcode,
        // then also don't do anything
        if (!PermissionProfileResolver().isProtectedByPatternPin) {
            return
        }

        lockTimerDeadline = TimeUtil.systemNowMillis()
        PreferenceStore.putLong(ctx, "LockPatternTimerStarted", lockTimerDeadline)
    }

    // Check if a pre existing pattern is configured for the user
    fun isPatternConfigured(ctx: Context) = !isLocked(ctx) && getPatternKey(ctx).isNotBlank()

    /**
     * Stops timer by which access to the pattern lock will be revoked based on the configured timeout.
     */
    fun stopLockTimer() {
        // If the current user permission profile does not require locking with a pattern and/or passcode,
        // remain inactive and thus don't do anything
        if (!PermissionProfileResolver().isProtectedByPatternPin) {
            return
        }

        // Set the deadline to future point that is never reachable.
        lockTimerDeadline = Long.MAX_VALUE
    }

    /**
     * Get pattern key from [PreferenceStore] persisted by [savePatternKey].
     * Will be empty string if unset.
     */
    fun getPatternKey(ctx: Context): String {
        return if (isPatternRevisionCurrent(ctx)) {
            PreferenceStore.getString(ctx,
                "LockPatternKeyPref",
                "")
        } else {
            ""
        }
    }

    /**
     * Hash a [pattern] to its base64-encoded representation.
     */
    fun hashPattern(pattern: ArrayList<Int>): String {
        var byteArray = ByteArray(pattern.size)
        for (i in pattern.indices) {
            byteArray[i] = pattern[i].toByte()
        }
        val algorithmChoices = arrayOf(
            "SHA-256",
            "MD5",
            "SHA-384",
            "SHA-512",
            "SHA-1"
        )
        for (currAlgorithm in algorithmChoices) {
            try {
                return Base64.encodeToString(MessageDigest
                    .getInstance(currAlgorithm)
                    .digest(byteArray), Base64.NO_PADDING or Base64.NO_CLOSE)
                    .replace("[\\s\\n]".toRegex(), "")
            } catch(ignored: NoSuchAlgorithmException) { }
        }
        // If all algorithms failed, return plain base64
        return Base64.encodeToString(byteArray, 0)
    }

    /**
     * Whether access to functionality protected by the pattern lock should be prevented.
     */
    fun isLocked(ctx: Context): Boolean {
        // Allow forcing to consider lock as not enabled through shared preference in debug builds.
        if (AppVersionInfo.SecurityChecks.isDebugBuild() && PreferenceStore.getBoolean(ctx,
                "ForceNoPatternCodePrefKey", false)) {
            return false
        }

        // Functionality is locked if the user pattern lock is enabled and a valid pattern is set
        var result = PermissionProfileResolver().isProtectedByPatternPin && getPatternKey(ctx).isNotBlank()
        if (result) {
            // Additionally functionality is locked if the timer to revoke such access expired
            val timerStart = if (lockTimerDeadline > 0) {
                lockTimerDeadline
            } else {
                // Allow timer to resume counting after app restart
                PreferenceStore.getLong(ctx,
                    "LockPatternTimerStarted",
                    0)
            }
            result = TimeUtil.elapsedSince(timerStart) > getLockTimeoutMillis()
        }
        return result
    }

    /**
     * Reopen access to functionality protected by the pattern lock by resetting the timer.
     * Returns whether access was locked before the reset.
     */
    fun unlock(ctx: Context): Boolean {
        val wasLocked = isLocked(ctx)

        PreferenceStore.removeKey(ctx, "LockPatternTimerStarted")
        lockTimerDeadline = 0

        return wasLocked
    }

    /**
     * Whether the user has to set up a pattern: the permission profile requires one,
     * no current pattern is configured and access is not locked.
     */
    fun needsPatternSetup(ctx: Context): Boolean =
        PermissionProfileResolver().isProtectedByPatternPin &&
                !(getPatternKey(ctx).isNotBlank() && isPatternRevisionCurrent(ctx))
                && !isLocked(ctx)

    /**
     * Persist pattern [key] to [PreferenceStore] and stop the lock timer
     */
    fun savePatternKey(ctx: Context, key: String) {
        PreferenceStore.putString(ctx,
            "LockPatternKeyPref",
            key)
        PreferenceStore.putInt(ctx, "LockPatternLogicRevision", 2)
        stopLockTimer()
    }

    /**
     * Check if the provided [hash] matches the key persisted from [savePatternKey].
     * If the pattern is correct, the timer is stopped.
     */
    fun verifyPattern(ctx: Context, hash: String): Boolean {
        val result = hash == getPatternKey(ctx)

        if (result) {
            stopLockTimer()
        }

        return result
    }
}
