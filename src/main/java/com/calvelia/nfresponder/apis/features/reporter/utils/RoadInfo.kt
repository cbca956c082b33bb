/*
 * Lists the road detail questions with a code, label resource and display order. Order differs
 * from declaration order, so CloseTo sorts after Comments, and fromCode throws
 * NoSuchElementException for an unknown code.
 */
package com.calvelia.nfresponder.apis.features.reporter.utils

import androidx.annotation.StringRes
import com.calvelia.nfresponder.apis.R

enum class RoadInfo(
    val code: Int,
    @param:StringRes val stringRes: Int,
    val order: Int,
    private val isNumber: Boolean,
) {
    Direction(1, R.string.direction, 0, false),
    Comments(4, R.string.comments, 1, false),
    CloseTo(2, R.string.closeTo, 3, true),
    BeforeAfter(8, R.string.before, 4, false),
    Extra(32, R.string.extra, 5, false),;

    companion object {
        fun fromCode(code: Int) = values().first { code == it.code }
    }
}
