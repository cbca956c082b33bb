/*
 * Reads org-config entries by numeric key; the map provider falls back to "google" when unset.
 */
@file:JvmName("ConfigurationStoreKt")

package com.calvelia.nfresponder.apis.model.configuration

fun ConfigurationStore.shouldUseWeltalin(): Boolean = orgConfigs.flagCheck(309)

val ConfigurationStore.mapProvider: String get() = orgConfigs[273] ?: "google"
