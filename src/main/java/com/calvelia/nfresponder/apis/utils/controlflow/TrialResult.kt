/*
 * Adapts API responses into retry trial results.
 */
package com.calvelia.nfresponder.apis.utils.controlflow

import app.net.ApiResponse
import org.json.JSONObject

/**
 * An exception yields pending, which makes exponentialBackOffAsync retry.
 */
fun ApiResponse.toTrialResult(): Retry.TrialResult<JSONObject> = Retry.TrialResult(if (exception != null) null else isSuccessful, getJson())
