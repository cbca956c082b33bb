/*
 * Lists the address detail questions, each with a code, a label string resource and a display
 * order; fromCode looks one up by code and throws NoSuchElementException if none matches.
 */
package com.calvelia.nfresponder.apis.features.reporter.utils

import androidx.annotation.StringRes
import com.calvelia.nfresponder.apis.R

enum class AddressInfo(val code: Int, @param:StringRes val stringRes: Int, val order: Int) {
    Entrance(1, R.string.entrance, 0),
    Floor(2, R.string.floor, 1),
    Apartment(4, R.string.apartment, 2),
    Name(8, R.string.name, 3),
    Comments(16, R.string.comments, 4),;

    companion object {
        fun fromCode(code: Int) = values().first { code == it.code }
    }
}
