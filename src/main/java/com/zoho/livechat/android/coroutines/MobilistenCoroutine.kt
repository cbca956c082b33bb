package com.zoho.livechat.android.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The live chat's coroutine scope that lives as long as the app: one failed job does not cancel the others. */
object MobilistenCoroutine {

    @get:JvmName("appScopeValue") private val appScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    @JvmStatic
    fun getAppScope(): CoroutineScope = appScope

    @JvmStatic
    fun getScope(): CoroutineScope = appScope

    @JvmStatic
    fun getCoroutineScope(): CoroutineScope = appScope
}
