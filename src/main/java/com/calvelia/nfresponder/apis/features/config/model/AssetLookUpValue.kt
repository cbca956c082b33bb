/*
 * Lists the asset look-up options, pairing each numeric code from configuration with its drawable
 * and string resources.
 */
package com.calvelia.nfresponder.apis.features.config.model

import com.calvelia.nfresponder.apis.R

/**
 * value is the digit matched against the configuration string; codes run 0 to 4 and must stay
 * unique, since lookup takes the first match.
 */
enum class AssetLookUpValue(val value: Int, val asset: Int, val title: Int) {
    ASSET_NEAR_ME(
        value = 0,
        asset = R.drawable.ic_distance,
        R.string.tv_assets_near_me
    ),
    QR_CODE_BARCODE(
        value = 1,
        asset = R.drawable.ic_qr_code_scanner,
        R.string.tv_qr_scanner
    ),
    PERSON_LOOK_UP(
        value = 2,
        asset = R.drawable.ic_frame_person,
        R.string.tv_person_look_up
    ),
    VIDEO_LOOK_UP(
        value = 3,
        asset = R.drawable.ic_center_focus_weak,
        R.string.tv_video_stream
    ),
    EXTERNAL_DATABASE(
        value = 4,
        asset = R.drawable.ic_double_t_24,
        title = R.string.tv_external_db
    ),
}
