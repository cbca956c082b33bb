/*
 * Three ringtone choices whose lowercase constant names are exactly what name and valueOf use.
 */
package com.pelberen.sdk.models

enum class RingtoneType {
    none,
    app_default,
    from_device;
}
