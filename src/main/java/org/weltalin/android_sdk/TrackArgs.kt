package org.weltalin.android_sdk

import android.os.Parcel
import android.os.Parcelable

/**
 * What WeltalinService needs to follow a session another device records: the keys and targets
 * of that session's account, its environment, the recording device and the session id.
 */
data class TrackArgs(
    val apiKey: String,
    val authTarget: String,
    val ingesterTarget: String,
    val streamTarget: String?,
    val env: String,
    val deviceId: String,
    val sessionId: String,
) : Parcelable {
    /**
     * Fields are written in constructor order, and createFromParcel reads them back in that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(apiKey)
        parcel.writeString(authTarget)
        parcel.writeString(ingesterTarget)
        parcel.writeString(streamTarget)
        parcel.writeString(env)
        parcel.writeString(deviceId)
        parcel.writeString(sessionId)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<TrackArgs> {
        override fun createFromParcel(parcel: Parcel): TrackArgs = TrackArgs(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
        )

        override fun newArray(size: Int): Array<TrackArgs?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackArgs> = Creator()
    }
}
