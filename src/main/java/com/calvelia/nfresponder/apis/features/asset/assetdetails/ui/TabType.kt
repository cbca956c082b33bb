/*
 * Lists four tab kinds in order: details, links, gallery and log.
 */
package com.calvelia.nfresponder.apis.features.asset.assetdetails.ui

enum class TabType {
    DETAILS,
    LINKS,
    GALLERY,
    LOG
}
