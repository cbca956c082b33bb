/*
 * A two-valued connection quality flag: poor or good.
 */
package com.pelberen.sdk.models.sip;

public enum  ConnectionState {

    POOR_CONNECTION,
    GOOD_CONNECTION

}
