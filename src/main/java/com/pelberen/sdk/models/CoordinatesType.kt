package com.pelberen.sdk.models

/**
 * Entry names are lowercase, so name and valueOf use exactly these spellings.
 */
enum class CoordinatesType {
    latLon,  // Latitude & Longitude
    utm,     // Universal Transverse Mercator coordinate system
    mgrs,    // Military Grid Reference System
}
