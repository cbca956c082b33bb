/*
 * Parcelable sealed service state, written as the subclass's simple name followed by any fields of
 * that subclass. CREATOR reads the name first, picks the matching subclass, then reads its fields
 * in the order they were written.
 */
package org.weltalin.android_sdk

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

@SuppressLint("ParcelCreator")
sealed class ServiceState() : Parcelable {
    data object Unspecified : ServiceState()

    data object Idle : ServiceState()
    data class Running(val sessionId: String?, val sessionUUID: String?) : ServiceState() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The superclass writes the name tag first, so the reader can choose the subclass
            // before reading any fields.
            super.writeToParcel(dest, flags)
            dest.writeString(sessionId)
            dest.writeString(sessionUUID)
        }
    }
    data class Error(val message: String?) : ServiceState() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(message)
        }
    }
    data object Syncing : ServiceState()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The tag is the runtime class's simpleName, and CREATOR matches against the same names.
        dest.writeString(this::class.simpleName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ServiceState> = object : Parcelable.Creator<ServiceState> {
            override fun createFromParcel(parcel: Parcel): ServiceState? =
                when (parcel.readString()) {
                    Idle::class.simpleName -> Idle
                    // Reads sessionId and then sessionUUID, the same order Running writes them.
                    Running::class.simpleName -> Running(parcel.readString(), parcel.readString())
                    Error::class.simpleName -> Error(parcel.readString())
                    Syncing::class.simpleName -> Syncing
                    else -> null
                }

            // Slots start null and are filled by the caller.
            override fun newArray(size: Int): Array<ServiceState?> = arrayOfNulls(size)
        }
    }
}
