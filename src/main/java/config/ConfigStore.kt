/*
 * Read and write access to nullable enabled and debug flags and a region.
 */
package config

interface ConfigStore {
    fun getEnabled(): Boolean?
    fun setEnabled(enabled: Boolean?)
    fun getDebug(): Boolean?
    fun setDebug(debug: Boolean?)
    fun setRegion(region: String)
    fun getRegion(): String
}
