package com.pelberen.sdk.models

/**
 * What the device reports about itself when it logs in.
 */
class LoginMetaData {
    var imei: String? = null
    var imsi: String? = null
    var deviceModel: String? = null
    var osVersion: String? = null
    var deviceType: String? = null
    var clientVersion: Int = 0
    var appId: String? = null
    var appVersion: String? = null
}
