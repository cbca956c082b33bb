/*
 * Three home page button kinds: SOS, PTV and Splash.
 */
package com.pelberen.sdk.models

enum class HomepageButtonType {
    SOS,
    PTV,
    Splash;
}
