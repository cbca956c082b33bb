/*
 * Reports false only when the receiver's class carries RequireNF with a version the server doesn't
 * reach; otherwise true.
 */
@file:JvmName("ApiCompatKt")

package com.calvelia.nfresponder.apis.model.configuration

val Any.apiIsCompatilble: Boolean get() {
    val rqNfVer = this::class.java.annotations.firstOrNull { it is RequireNF } as? RequireNF?
    rqNfVer?.let {
        val compat = ApiCompat()
        if (!compat.compatible(it.version)) {
            return false
        }
    }
    return true
}
