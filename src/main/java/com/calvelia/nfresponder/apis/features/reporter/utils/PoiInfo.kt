/*
 * Lists the point-of-interest detail questions with a code, label resource and display order;
 * fromCode throws NoSuchElementException for an unknown code.
 */
package com.calvelia.nfresponder.apis.features.reporter.utils

import androidx.annotation.StringRes
import com.calvelia.nfresponder.apis.R

enum class PoiInfo(val code: Int, @param:StringRes val stringRes: Int, val order: Int) {
    Building(1, R.string.building, 0),
    Floor(2, R.string.floor, 1),
    Room(4, R.string.room, 2),
    Comments(8, R.string.comments, 3),;

    companion object {
        fun fromCode(code: Int) = values().first { code == it.code }
    }
}
