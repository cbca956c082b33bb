/*
 * Lists API version levels, each with four integer parts.
 */
package com.calvelia.nfresponder.apis.model.configuration

enum class Versions(vararg val parts: Int) {
    ANY_VERSION(0, 0, 0, 0),
    API5_5(1, 0, 0, 0),
    API5_6(1, 1, 0, 0);
}
