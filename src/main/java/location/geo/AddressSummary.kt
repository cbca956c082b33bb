/*
 * Renders an Android Address as one comma-separated string, falling back to country and
 * coordinates when it has no address lines.
 */
package location.geo

import android.location.Address

class AddressSummary(private val address: Address) {

    fun describe(): String {
        if (address.maxAddressLineIndex < 0) {
            return "${address.countryName} (${address.latitude}, ${address.longitude})"
        }
        return (0..address.maxAddressLineIndex).joinToString(", ") { i ->
            address.getAddressLine(i)
        }
    }

    fun getAddress(): Address = address
}
