/*
 * Orders fixes by timestamp, oldest first, so sendBatch can deduplicate them in sequence.
 */
package com.calvelia.nfresponder.apis.model.location

import android.location.Location

internal class LocationTimeComparator : Comparator<Location> {
   override fun compare(a: Location, b: Location): Int {
      return compareValues(a.time, b.time)
   }
}
