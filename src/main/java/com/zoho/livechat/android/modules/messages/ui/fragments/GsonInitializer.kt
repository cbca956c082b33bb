/*
 * Holds one Gson from DataModule, created lazily and synchronized on first use.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import com.google.gson.Gson
import com.zoho.livechat.android.modules.common.DataModule

private val gson: Gson by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    DataModule.getGson()
}
