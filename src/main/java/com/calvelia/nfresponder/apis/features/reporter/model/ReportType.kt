/*
 * Four report kinds that carry no data beyond name and ordinal.
 */
package com.calvelia.nfresponder.apis.features.reporter.model

enum class ReportType {
    LIVESTREAM,
    REPORT,
    SELF_DISPATCH,
    AUTO_DISPATCH
}
