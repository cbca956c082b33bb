package events

/**
 * Time limit of the location data.
 *
 * */
class LocationTimeLimit(
        /**null if no time limit is set*/
        val existsLimitedLocationTime: Long? = null
)
