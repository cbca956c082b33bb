/*
 * Connectivity levels, from unknown or no network up to a confirmed server response.
 */
package com.calvelia.nfresponder.apis.model.communication

enum class ConnectivityStatus {
    UNKNOWN, NO_WEB, INTERNET_REACHABLE, SERVER_REACHABLE
}
