/*
 * A mutable option set owned by one request. The constructor sets two flags, the other two start
 * false, and toString prints all four.
 */
package app.location3

class LocationRequestFlags(isIgnorePolicy: Boolean, isSendMinorChanges: Boolean) {
    var ignorePolicy = isIgnorePolicy
    var sendMinorChanges = isSendMinorChanges
    var forceCurrentLocation = false
    var allowRetrospective = false

    override fun toString(): String {
        return "(~policy~=$ignorePolicy, ~minor~=$sendMinorChanges, ~fixed~=$forceCurrentLocation, ~TsThreshold~=$allowRetrospective)"
    }
}
