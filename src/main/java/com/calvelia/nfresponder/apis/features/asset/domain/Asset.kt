/*
 * Holds an asset and its external data, and implements Parcelable by hand so that both can travel
 * through Android Parcels. Asset.writeToParcel writes its own fields and then calls
 * ExternalData.writeToParcel on the same parcel. Asset.CREATOR reads the fields back in the same
 * order and then hands the parcel to ExternalData.CREATOR. Each reader must match its writer field
 * for field, or every later value is misread.
 */
package com.calvelia.nfresponder.apis.features.asset.domain

import android.os.Parcel
import android.os.Parcelable
import kotlin.Pair

data class Asset(
    val assetId: Long?,
    val assetExternalId: String,
    val displayName: String,
    val pictureUrl: String,
    val assetTypeId: Int,
    val assetCategory: Int,
    val externalData: ExternalData
) : Parcelable {

    data class ExternalData(
        val scoreVal: String,
        val scoreNumber: Double,
        val comments: String,
        val imageUrls: List<String>,
        val watchlists: List<String>,
        val dynamicFields: List<Pair<String, String>>
    ) : Parcelable {

        /**
         * The order of writes here must stay exactly in step with the order of reads in
         * CREATOR.createFromParcel below.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(scoreVal)
            dest.writeDouble(scoreNumber)
            dest.writeString(comments)
            dest.writeStringList(imageUrls)
            dest.writeStringList(watchlists)
            // The dynamic fields are written as a count followed by one serialized kotlin.Pair per
            // entry. For example, two fields write the int 2 and then two serialized pairs.
            dest.writeInt(dynamicFields.size)
            dynamicFields.forEach { dest.writeSerializable(it) }
        }

        override fun describeContents(): Int = 0

        /**
         * A companion object named CREATOR gives the class the static CREATOR field that Android's
         * Parcelable lookup expects.
         */
        companion object CREATOR : Parcelable.Creator<ExternalData> {
            override fun createFromParcel(parcel: Parcel): ExternalData = ExternalData(
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readString()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                mutableListOf<Pair<String, String>>().apply {
                    // This reads the count first, then that many pairs. The cast is unchecked
                    // because readSerializable returns a plain Serializable.
                    repeat(parcel.readInt()) {
                        @Suppress("UNCHECKED_CAST")
                        add(parcel.readSerializable() as Pair<String, String>)
                    }
                }
            )

            override fun newArray(size: Int): Array<ExternalData?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A nullable Long is written with a presence flag. An assetId of 42 writes 1 and then 42;
        // a null assetId writes only 0.
        if (assetId != null) {
            dest.writeInt(1)
            dest.writeLong(assetId)
        } else {
            dest.writeInt(0)
        }

        dest.writeString(assetExternalId)
        dest.writeString(displayName)
        dest.writeString(pictureUrl)
        dest.writeInt(assetTypeId)
        dest.writeInt(assetCategory)
        // The external data is written inline instead of as a separate Parcelable, so the reader
        // must call ExternalData.CREATOR at this exact position.
        externalData.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Asset> {
        override fun createFromParcel(parcel: Parcel): Asset {
            // Kotlin evaluates arguments from left to right, so these reads consume the parcel in
            // the order writeToParcel wrote it. Each !! throws if a string field reads back as
            // null.
            return Asset(
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                ExternalData.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Asset?> {
            return arrayOfNulls(size)
        }
    }
}
