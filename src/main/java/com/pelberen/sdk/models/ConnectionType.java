package com.pelberen.sdk.models;

/**
 * Kind of the active network connection; None when there is no active network.
 */
public enum ConnectionType {
    None,
    Unknown,
    Wifi,
    Mobile,
    Ethernet
}
