/*
 * Gives each Context a Preferences DataStore backed by the "time_frames" file, with one instance
 * per process.
 */
package com.pelberen.sdk.services.timeFrameService

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore : DataStore<Preferences> by preferencesDataStore(name = "time_frames")

/**
 * The property getter already compiles to getDataStore(Context), so this function needs a
 * different JVM name.
 */
@JvmName("getContextDataStore")
fun Context.getDataStore(): DataStore<Preferences> = dataStore
