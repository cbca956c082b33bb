package com.zoho.livechat.android.utils

/** The chat screen's older name for [ThemeUtils]. */
typealias ThemeUtil = ThemeUtils
