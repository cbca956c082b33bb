/*
 * Holds a single asset, identified only by its numeric id.
 */
package app.incident

data class Asset(
    val id: Long,
)
