/*
 * Pairs a total count with a list of assets and parcels them as the total, then the list size,
 * then each asset inline through Asset's own writer and reader. The total and the list size are
 * written separately, so the total can differ from the number of assets carried.
 */
package com.calvelia.nfresponder.apis.features.asset.domain

import android.os.Parcel
import android.os.Parcelable

data class AssetSearchResult (
    val total: Int,
    val assets: List<Asset>,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(total)
        // This size prefix lets the reader know how many assets follow. An empty list writes 0 and
        // reads back as an empty list.
        dest.writeInt(assets.size)

        assets.forEach {
            it.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AssetSearchResult> {
        override fun createFromParcel(parcel: Parcel): AssetSearchResult {
            return AssetSearchResult(
                parcel.readInt(),
                mutableListOf<Asset>().apply {
                    val count = parcel.readInt()

                    for (i in 0 until count) {
                        // Each call moves the parcel cursor past exactly one asset, so the loop
                        // must run exactly count times to keep later reads aligned.
                        add(Asset.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<AssetSearchResult?> {
            return arrayOfNulls(size)
        }
    }
}
