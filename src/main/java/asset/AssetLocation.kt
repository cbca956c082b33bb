/*
 * Pairs an optional Android address and time with a required description.
 */
package asset

import android.location.Address

class AssetLocation(val address: Address?, val time: Long?, val description: String)
