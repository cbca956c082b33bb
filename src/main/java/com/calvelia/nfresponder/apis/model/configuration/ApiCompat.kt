package com.calvelia.nfresponder.apis.model.configuration

class ApiCompat {
    private var serverVersion: IntArray? = (ConfigurationStore.getInstance().generalCfg["ApiVersion"] ?: "1.0.0.0")
            .split(".")
            .map { it.toIntOrNull() ?: 0 }
            .toIntArray()

    private val IntArray?.len: Int
        get() = this?.size ?: 0

    private fun IntArray?.getOrZero(i: Int): Int = this?.getOrNull(i) ?: 0

    fun compatible(minVer: Versions): Boolean {
        val minLen = serverVersion.len.coerceAtLeast(minVer.parts.len)
        for (i in 0 until minLen) {
            if (serverVersion.getOrZero(i) > minVer.parts.getOrZero(i)) {
                return true
            }
            if (serverVersion.getOrZero(i) < minVer.parts.getOrZero(i)) {
                return false
            }
        }
        // Equal versions are compatible.
        return true
    }
}
