/*
 * Stores one record per API key, auth target and ingester target in the key_info table, where
 * those three together form the primary key. It also lets a record move between Android components
 * by writing its seven fields into a Parcel and reading them back in the same order.
 */
package org.weltalin.android_sdk.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity

@Entity(
    tableName = "key_info",
    primaryKeys = ["apiKey", "authTarget", "ingesterTarget"]
)
data class KeyInfo(
    val apiKey: String,
    val authTarget: String,
    val ingesterTarget: String,
    val streamTarget: String?,
    val env: String,
    val deviceId: String,
    val lastLocation: String?
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(apiKey)
        parcel.writeString(authTarget)
        parcel.writeString(ingesterTarget)
        parcel.writeString(streamTarget)
        parcel.writeString(env)
        parcel.writeString(deviceId)
        parcel.writeString(lastLocation)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<KeyInfo> {
        override fun createFromParcel(parcel: Parcel): KeyInfo {
            // Fields are read in exactly the order writeToParcel wrote them. The !! throws if any
            // of the five non-null fields reads back null, while streamTarget and lastLocation may
            // stay null.
            return KeyInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<KeyInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyInfo> = Creator()
    }
}
