/*
 * Accuracy levels for location policies; Silent pairs None with zero rate.
 */
package com.calvelia.nfresponder.apis.features.policies.model

enum class LocationAccuracy {
    Balanced,
    High,
    Low,
    None;
}
