package com.pelberen.sdk.services.timeFrameService

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The SDK preferences store of the given context (see TimeFrameDataStore).
 */
fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore
