/*
 * Maps a numeric app id to one of the two mobile app kinds. Any other id gives None.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

enum class MobileAppId(val appId: Int) {
    SosOrReporterApp(801),
    ResponderOrSupervisorApp(802),
    None(-1);

    companion object {
        fun valueOf(id: Int): MobileAppId {
            return (MobileAppId.entries.find { it.appId == id }) ?: MobileAppId.None
        }
    }
}
