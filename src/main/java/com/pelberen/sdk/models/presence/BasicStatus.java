package com.pelberen.sdk.models.presence;

/**
 * The PIDF basic status of a presence tuple (RFC 3863), written by constant name.
 */
public enum BasicStatus {
    open,
    closed
}
